/*
 * Runs a one-at-a-time HTTPS send queue on a looper. ADD messages (what 1) append a Request and
 * start a send chain if none is running. SEND messages (what 2) execute the head of the queue,
 * then either remove it and post the next SEND, or keep it and repost SEND after a backoff delay.
 * The queue, the scheduled flag and the skip count are plain fields shared by these steps, so
 * every message must be handled on the one looper thread. executeRequest does the connection work,
 * handleRespond chooses between removing and retrying, and notifyToken passes results of
 * TokenRequests to the configured callback.
 */
package com.milalor.mobile.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class RequestHandler extends Handler {
    public final NetworkModule network;

    /**
     * Pending requests in arrival order. The head stays in place while it is sent or retried, and
     * it is removed only once it is finished, skipped or past its deadline.
     */
    public final Queue queue = new ArrayDeque();
    public final RecordApiClient client;

    /**
     * True while a chain of SEND messages is pending, so a burst of ADDs posts only one SEND.
     */
    public boolean scheduled = false;

    /**
     * Number of upcoming requests to skip. It is taken from the last response's x-qsd header and
     * counted down by SEND.
     */
    public int sdCount = 0;

    public RequestHandler(NetworkModule network, Looper looper, RecordApiClient client) {
        super(looper);

        this.network = network;
        this.client = client;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            switch(msg.what) {
                case 1: {
                    // ADD MSG
                    network.logger.debug("handleMessage", "ADD");

                    // Get Request
                    Request req = (Request) msg.obj;

                    // Limit Reached?
                    if (queue.size() >= client.queueLimit) {
                        // With a limit of 50 and 50 requests queued, the 51st is discarded here;
                        // older entries are never replaced.
                        network.logger.error("handleMessage", "Limit Reached - Package won't be added to queue.");
                        return;
                    }

                    // Add Request
                    queue.add(req);

                    // Already scheduled
                    if(scheduled) return;

                    // Send Message
                    scheduled = true;
                    // A zero-delay send through network.handler, which is assumed to be this
                    // handler's own looper, so ADD and SEND run one after another on one thread.
                    network.handler.sendMessageDelayed(Message.obtain(network.handler, 2), 0);

                    break;
                }
                case 2: {
                    // SEND REQUEST
                    Request req = (Request) queue.peek();
                    // The send chain ends only here, with the queue empty, so the next ADD starts a new one.
                    if(req == null) {
                        scheduled = false;
                        return;
                    }

                    // Server asked to skip pending requests (x-qsd header)
                    if(!req.ignoreSd && sdCount > 0) {
                        // Each response can set x-qsd, and while that count is positive, pending
                        // requests without ignoreSd are dropped one per message, without being
                        // sent.
                        network.logger.debug("handleMessage", "SEND SD = %s", sdCount);
                        sdCount--;

                        queue.poll();

                        // Schedule new send
                        network.handler.sendMessageDelayed(Message.obtain(network.handler, 2), 0);

                        return;
                    }

                    // RETRY?
                    if(req.retryCount == 0) {
                        // Only the first attempt sets startTime, so the deadline in handleRespond
                        // is measured from the first send. Later attempts carry their attempt
                        // number in X-Retry-Num, for example 2 on the third attempt.
                        req.startTime = SystemClock.elapsedRealtime();
                    } else {
                        req.headers.put("X-Retry-Num", String.valueOf(req.retryCount));
                    }

                    network.logger.debug("handleMessage", "SEND");
                    // A result of 0 means no status was obtained, and handleRespond treats it like
                    // 502 to 504.
                    int resCode = executeRequest(req);
                    handleRespond(resCode, req);

                    break;
                }
                default: {
                    network.logger.warn("handleMessage", "Unknown msg.what = %d", msg.what);
                    break;
                }
            }
        } catch (Exception e) {
            network.logger.logException("handleMessage", e);
        }
    }

    // EXECUTE REQUEST
    public final int executeRequest(Request req) {
        // Returns the HTTP status, or 0 when opening, writing or reading the status throws. A
        // configured token callback hears the outcome either way.
        String result = null;
        String token = null;
        DataOutputStream textWriter = null;
        DataInputStream textReader = null;
        int sc = 0;
        HttpsURLConnection conn;

        try {
            Map<String, String> headers = req.headers;
            String payload = req.getPayload();

            if(LogConfig.isLoggable(MilalorSettings.LogLevel.DEBUG.priority)) {
                network.logger.debug("execute", "Url = %s", req.url);
                network.logger.debug("execute", "Headers = ");
                for(Map.Entry<String, String> en : headers.entrySet()) network.logger.debug("execute", "\t[%s, %s]", en.getKey(), en.getValue());
                network.logger.debug("execute", "Payload = %s", payload);
            }

            // A URL that does not open as an HTTPS connection fails this cast, and the outer catch
            // turns that into a 0 result.
            URL url = new URL(req.url);
            conn = (HttpsURLConnection) url.openConnection();

            try {
                conn.setRequestMethod(req.method);

                // Set before the request's own headers, so a Content-Type in req.headers replaces
                // this one.
                conn.setRequestProperty("Content-Type", "application/json");

                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }

                conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(10));
                conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(12));
                conn.setUseCaches(req.useCaches);
                conn.setDoInput(req.doInput);
                conn.setDoOutput(req.doOutput);

                // write postData to connection
                if (req.doOutput) {
                    textWriter = new DataOutputStream(conn.getOutputStream());
                    textWriter.write(payload.getBytes(StandardCharsets.UTF_8));
                }

                if (req.doInput) {
                    try {
                        // getInputStream throws for statuses of 400 and up, which lands in the
                        // catch below. The token then stays null, but the status is still read
                        // afterwards and still reaches handleRespond.
                        textReader = new DataInputStream(conn.getInputStream());

                        ByteArrayOutputStream sb = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int read;
                        while ((read = textReader.read(buf)) != -1) sb.write(buf, 0, read);

                        result = new String(sb.toByteArray(), StandardCharsets.UTF_8);
                        network.logger.debug("execute", "Response = %s", result);

                        if(result != null && !result.isEmpty()) {
                            // The token is the JSON field t, or an empty string when the object
                            // lacks it. A body that is not a JSON object is logged by the catch
                            // and leaves the token null.
                            token = new JSONObject(result).optString("t", "");
                        }
                    } catch (Exception e) {
                        network.logger.logException("executeRequest-input", e);
                    }
                }

                // A negative x-qsd is clamped to 0, and a missing or non-numeric header gives 0.
                // Each response replaces the previous count, so x-qsd: 3 drops the next three
                // requests that lack ignoreSd.
                sdCount = Math.max(0, conn.getHeaderFieldInt("x-qsd", 0));
                sc = conn.getResponseCode();

                // COMM TOKEN
                if (network.options.tokenCallback != null) {
                    notifyToken(req, token, sc);
                }

                return sc;
            } catch (Exception e) {
                network.logger.logException("executeRequest-1", e);
            } finally {
                try {
                    if (textWriter != null) textWriter.close();
                } catch (Exception e) {
                    // ignore
                }

                try {
                    if (textReader != null) textReader.close();
                } catch (Exception e) {
                    // ignore
                }

                // a failure here is reported as executeRequest-2
                conn.disconnect();
            }
        } catch (Exception e) {
            network.logger.logException("executeRequest-2", e);
        }

        // COMM TOKEN (request failed)
        if (network.options.tokenCallback != null) {
            // Reached only after an exception, so the callback gets status 0 together with any
            // token parsed before the failure.
            notifyToken(req, token, 0);
        }

        return 0;
    }

    // HANDLE RESPOND
    public final void handleRespond(int resCode, Request req) {
        try {
            network.logger.debug("handleRespond", "Response Code = %d", resCode);

            // Codes 0, 502, 503 and 504 count as transient and keep the request at the head for a
            // retry until its deadline. Every other code, 4xx included, ends the request.
            switch (resCode) {
                case 0:
                case 503:
                case 504:
                case 502: {
                    // RESPONSE SLOW/SERVER DOWN

                    // REACHED DEADLINE?
                    if (SystemClock.elapsedRealtime() - req.startTime >= req.config.deadline) {
                        // The request has been retrying for at least deadline ms since its first
                        // send, so it is dropped and the chain moves on.
                        queue.poll();

                        // Schedule new send
                        network.handler.sendMessageDelayed(Message.obtain(network.handler, 2), 0);

                        network.logger.debug("handleRespond", "Message reached deadline!");
                        return;
                    }

                    // CALC DELAY
                    req.nextDelay = (long) ((req.config.minDelay + ((float) Math.random() * (req.config.maxDelay - req.config.minDelay))) * req.backoff);
                    // The delay above is a uniform random value between minDelay and maxDelay,
                    // scaled by the current backoff. With 1000 and 3000 ms, a random draw of 0.5
                    // and backoff 1, it comes to 2000 ms.
                    req.retryCount++;
                    // The backoff grows after each delay is computed, so with factor 2 and a cap
                    // of 8 the multiplier runs 1, 2, 4, 8, 8.
                    req.backoff = Math.min(req.config.maxBackoff, (long) (req.backoff * req.config.backoffFactor));

                    // RESEND MSG
                    network.handler.sendMessageDelayed(Message.obtain(network.handler, 2), req.nextDelay);

                    // The request is not polled, so the delayed SEND peeks it again. Even then it
                    // is skipped if the skip count is positive and it lacks ignoreSd.
                    break;
                }
                default: {
                    // RESPONSE HANDLED

                    queue.poll();

                    // Schedule new send
                    network.handler.sendMessageDelayed(Message.obtain(network.handler, 2), 0);
                }
            }
        } catch(Exception e) {
            network.logger.logException("handleRespond", e);

            // Removing the head after an error keeps one failing request from stalling the queue,
            // and the new SEND keeps the chain going.
            queue.poll();

            // Schedule new send
            network.handler.sendMessageDelayed(Message.obtain(network.handler, 2), 0);
        }
    }

    /**
     * Only TokenRequest instances reach the callback, along with the parsed token and status.
     * Anything the callback throws is logged and swallowed, so it cannot interrupt the send chain.
     */
    public final void notifyToken(Request req, String result, int sc) {
        try {
            if (req instanceof TokenRequest) {
                TokenRequest tReq = (TokenRequest) req;
                network.options.tokenCallback.onToken(result, tReq.userId, tReq.deviceId, tReq.sessionId, sc);
            }
        } catch (Exception e) {
            network.logger.logException("notify", e);
        }
    }

}
