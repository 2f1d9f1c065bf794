package com.milalor.mobile.sdk;

/** A segment's upload; an urgent one is sent even while the server asks to skip (x-qsd). */
public final class SegmentRequest extends Request {
    /**
     * urgent is passed on as the base request's flag that TokenRequest calls ignoreSd.
     */
    public SegmentRequest(RecordApiClient client, String json, boolean urgent) {
        super(client, json, urgent);
    }
}
