package com.milalor.mobile.sdk;

/** Logs what escapes the SDK's worker thread, so a fault there never reaches the app. */
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // The thread's name goes into the tag, to tell threads apart in logs.
        MilalorManager.logger.logException("uncaught:" + thread.getName(), throwable);
    }
}
