package com.milalor.mobile.sdk;

/** The record server's client settings: its request and how many uploads may wait. */
public final class RecordApiClient {
    public final RecordRequest request;
    /**
     * Defaults to 100. It isn't final, so it can be changed after construction.
     */
    public int queueLimit = 100;

    public RecordApiClient(RecordRequest request) {
        this.request = request;
    }
}
