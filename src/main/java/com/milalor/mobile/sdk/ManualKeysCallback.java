package com.milalor.mobile.sdk;

import android.view.MotionEvent;
import android.view.Window;

/** Wraps a window callback and records touches (the app dispatches keys itself). */
public final class ManualKeysCallback extends SdkWindowCallback {
    public ManualKeysCallback(Window.Callback wrapped) {
        super(wrapped);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only touches are recorded here; keys go straight to the wrapped callback.
        Milalor.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
