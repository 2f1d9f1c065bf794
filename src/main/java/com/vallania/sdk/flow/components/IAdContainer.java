package com.vallania.sdk.flow.components;

import android.widget.ImageView;

/** A screen of an ad. */
public interface IAdContainer {
  /** The screen is no longer shown; nothing to do by default. */
  default void onHide() {
  }

  /** The mute button, where the screen has one. */
  default ImageView getVolumeView() {
    return null;
  }

  /**
   * The video screen is destroyed before its end card is built.
   */
  void destroy();
}
