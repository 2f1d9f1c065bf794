package com.quanelix.gaidgetterplugin;

import android.app.Activity;
import android.content.Context;

/**
 * The plug-in's cache, set up once for the app of the first activity that asks for it.
 */
public final class AppCache {
    private static AppCache instance;

    private final Context appContext;

    private AppCache(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Only the first activity's application context is kept. Later calls return that instance,
     * whatever activity they pass.
     */
    public static synchronized AppCache instantiate(Activity activity) {
        if (instance == null) {
            instance = new AppCache(activity.getApplicationContext());
        }
        return instance;
    }
}
