package com.milalor.mobile.sdk;

/** Where records go, and who hears of the tokens the record server answers with. */
public final class RecordRequest {
    /**
     * Each Request copies the url when it is built, so a change here reaches only later requests.
     */
    public String url;
    public MilalorSettings.MilalorTokenCallback tokenCallback;
}
