package com.vallania.sdk.flow.components.helper;

import android.view.View;

/** Binds a click listener to a view. */
public final class ClickListenerHelper {
  private ClickListenerHelper() {
  }

  /**
   * Replaces any click listener the view already had.
   */
  public static void bindClick(View.OnClickListener listener, View view) {
    view.setOnClickListener(listener);
  }

  /** The same as {@link #bindClick}. */
  public static void setClickListener(View.OnClickListener listener, View view) {
    // Passes the listener first and the view second, in the same order as bindClick.
    bindClick(listener, view);
  }
}
