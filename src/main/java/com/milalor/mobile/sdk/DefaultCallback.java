/*
 * Records each touch and key event through Milalor before handing it to the wrapped callback,
 * whose answer is returned unchanged.
 */
package com.milalor.mobile.sdk;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

/** Wraps a window callback and records touches and keys. */
public final class DefaultCallback extends SdkWindowCallback {
    public DefaultCallback(Window.Callback wrapped) {
        super(wrapped);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch is recorded first, so it counts whether or not the wrapped callback consumes
        // it.
        Milalor.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Milalor.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }
}
