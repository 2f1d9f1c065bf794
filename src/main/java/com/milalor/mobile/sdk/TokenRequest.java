package com.milalor.mobile.sdk;

/** A request whose answer carries a token; the token callback hears of it with these ids. */
public class TokenRequest extends Request {
    public final String userId;
    public final String deviceId;
    public final String sessionId;

    /**
     * ignoreSd goes to the base request. The three ids are kept as given, for the token callback.
     */
    public TokenRequest(RecordApiClient client, String json, boolean ignoreSd, String userId, String deviceId, String sessionId) {
        super(client, json, ignoreSd);
        this.userId = userId;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
    }
}
