package com.vallania.sdk.flow.components.helper;

import android.view.View;

/** The same as {@link ClickListenerHelper#bindClick}, under the name the video screens use. */
public final class ViewClickHelper {
  private ViewClickHelper() {
  }

  /**
   * Replaces any click listener the view already has.
   */
  public static void bindClick(View.OnClickListener listener, View view) {
    ClickListenerHelper.bindClick(listener, view);
  }
}
