package com.milalor.mobile.sdk;

import org.json.JSONObject;

/**
 * The INIT segment's upload when the app wants tokens: it is sent even while the server asks to
 * skip, and the token callback gets the answer's token with the record's user, device and session.
 */
public final class InitSegmentRequest extends TokenRequest {
    public InitSegmentRequest(RecordApiClient client, String json, String sessionId, String segName, int segmentType) {
        // true sets ignoreSd, so this upload goes out even while the server asks to skip.
        super(client, json, true, field(json, "user_id"), field(json, "device_id"), sessionId);
    }

    private static String field(String json, String name) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing field, a JSON null or text that won't parse all give null.
            return object.isNull(name) ? null : object.getString(name);
        } catch (Exception e) {
            return null;
        }
    }
}
