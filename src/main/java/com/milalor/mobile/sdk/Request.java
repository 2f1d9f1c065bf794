package com.milalor.mobile.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One upload to the record server: a JSON body POSTed to the client's URL, and its retry state.
 * A failed send is retried after a random delay between minDelay and maxDelay, times the backoff,
 * which grows by backoffFactor up to maxBackoff, until deadline has passed since the first send.
 */
public class Request {
    /** Retry timing, in milliseconds. */
    public static final class Config {
        public long deadline = TimeUnit.MINUTES.toMillis(15);
        public long minDelay = TimeUnit.SECONDS.toMillis(2);
        public long maxDelay = TimeUnit.SECONDS.toMillis(5);
        public long maxBackoff = 16;
        public float backoffFactor = 2.0f;
    }

    public final String url;
    public final String method = "POST";
    public final Map<String, String> headers = new HashMap<>();
    public boolean useCaches = false;
    public boolean doInput = true;
    public boolean doOutput = true;
    /** Sent even while the server has asked to skip pending requests (x-qsd). */
    public boolean ignoreSd;
    public int retryCount = 0;
    public long startTime;
    public long nextDelay;
    public long backoff = 1;
    /**
     * Each request has its own Config, so tuning one request's timing leaves the others unchanged.
     */
    public final Config config = new Config();
    public final String json;

    public Request(RecordApiClient client, String json, boolean ignoreSd) {
        // Copied at construction, so changing RecordRequest.url later doesn't redirect this
        // request.
        this.url = client.request.url;
        this.json = json;
        this.ignoreSd = ignoreSd;
    }

    public String getPayload() {
        return json;
    }
}
