package com.milalor.mobile.sdk;

/**
 * A segment's times: wall-clock start and end, uptimes as offsets from the SDK's start, and the
 * wall-clock time the SDK started.
 */
public final class TimeSpan {
    public final long tsStart;
    public final long tsEnd;
    public final long uptimeStart;
    public final long uptimeEnd;
    public final long tsSdkInit;

    /**
     * The values are stored unchecked; nothing here ensures that an end follows its start. The
     * uptimes count from the SDK's start, not from the epoch.
     */
    public TimeSpan(long tsStart, long tsEnd, long uptimeStart, long uptimeEnd, long tsSdkInit) {
        this.tsStart = tsStart;
        this.tsEnd = tsEnd;
        this.uptimeStart = uptimeStart;
        this.uptimeEnd = uptimeEnd;
        this.tsSdkInit = tsSdkInit;
    }

    @Override
    public final String toString() {
        // Lists all five fields, for logs.
        return "TimeSpan{tsStart=" + tsStart + ", tsEnd=" + tsEnd + ", uptimeStart=" + uptimeStart
                + ", uptimeEnd=" + uptimeEnd + ", tsSdkInit=" + tsSdkInit + "}";
    }
}
