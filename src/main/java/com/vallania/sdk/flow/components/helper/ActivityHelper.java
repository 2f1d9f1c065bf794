package com.vallania.sdk.flow.components.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/** The Activity a view is shown in, found through its context's wrappers; null outside one. */
public final class ActivityHelper {
  private ActivityHelper() {
  }

  public static Activity getActivity(View view) {
    Context context = view.getContext();
    // Unwraps ContextWrapper layers until it finds an Activity. An application context ends the
    // loop and gives null.
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
