/*
 * Hooks into the application's activity lifecycle and links it to Milalor. Each started activity
 * gets its window callback replaced by a wrapper chosen from the manual motion and key dispatcher
 * settings. Each resumed activity is stored in Milalor.currActivityRef just before
 * Milalor.onResume. Pause and stop go straight to Milalor.onPause and Milalor.onStop, and create,
 * destroy and save-state events do nothing.
 */
package com.milalor.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Window;

import java.lang.ref.WeakReference;

/**
 * Wraps the window callback of each started {@code Activity} and forwards pause, resume and stop
 * events to {@link Milalor}.
 */
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Read on every wrap, so the current dispatcher flags decide the wrapper for each activity as
     * it starts.
     */
    public final MilalorSettings settings;

    public LifecycleTracker(MilalorSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Milalor.onPause();
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Stored before onResume runs, so the resume handling already sees this activity; the weak
        // reference does not keep a finished activity from being garbage-collected.
        Milalor.currActivityRef = new WeakReference<>(activity);
        Milalor.onResume();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        this.wrapWindowCallback(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Milalor.onStop();
    }

    // Wrap Activity's Window.Callback with an SdkWindowCallback wrapper
    public final void wrapWindowCallback(Activity activity) {
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                Window.Callback callback = window.getCallback();
                // A callback that is already an SdkWindowCallback is left in place; any other one,
                // including the activity's own, is handed to the new wrapper. Both flags give
                // BothManualCallback, motion alone ManualMotionCallback, keys alone
                // ManualKeysCallback, and neither gives DefaultCallback.
                if (!(callback instanceof SdkWindowCallback)) {
                    if (settings.isManualMotionDispatcherEnabled()) {
                        if (settings.isManualKeysDispatcherEnabled()) {
                            window.setCallback(new BothManualCallback(callback));
                        } else {
                            window.setCallback(new ManualMotionCallback(callback));
                        }
                    } else if (settings.isManualKeysDispatcherEnabled()) {
                        window.setCallback(new ManualKeysCallback(callback));
                    } else {
                        window.setCallback(new DefaultCallback(callback));
                    }
                }
            }
        }
    }
}
