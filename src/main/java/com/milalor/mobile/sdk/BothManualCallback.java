package com.milalor.mobile.sdk;

import android.view.Window;

/** Wraps a window callback and records nothing (the app dispatches touches and keys itself). */
public final class BothManualCallback extends SdkWindowCallback {
    /**
     * Adds no recording on top of the wrapped callback.
     */
    public BothManualCallback(Window.Callback wrapped) {
        super(wrapped);
    }
}
