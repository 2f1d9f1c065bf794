package com.milalor.mobile.sdk;

import android.view.KeyEvent;
import android.view.Window;

/** Wraps a window callback and records keys (the app dispatches touches itself). */
public final class ManualMotionCallback extends SdkWindowCallback {
    public ManualMotionCallback(Window.Callback wrapped) {
        super(wrapped);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only keys are recorded here; touches go straight to the wrapped callback.
        Milalor.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }
}
