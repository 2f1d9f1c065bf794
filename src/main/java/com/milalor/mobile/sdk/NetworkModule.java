package com.milalor.mobile.sdk;

import android.os.HandlerThread;

/** The upload side: a RequestHandler on its own thread, which sends the queued requests in turn. */
public final class NetworkModule {
    public final Logger logger = new Logger("MilalorNetwork");
    public final RecordApiClient client;
    public final RecordRequest options;
    public final HandlerThread thread;
    public final RequestHandler handler;

    public NetworkModule(RecordApiClient client) {
        this.client = client;
        this.options = client.request;
        thread = new HandlerThread("MilalorNetwork", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        // Started before getLooper, which returns null for a thread that isn't running. Requests
        // then run on this one thread, one at a time.
        thread.start();
        handler = new RequestHandler(this, thread.getLooper(), client);
    }
}
