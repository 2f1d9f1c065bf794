package com.vallania.sdk.flow.components.helper;

/** Told of a click on an ad; isVideoClick: the tap was on the video itself. */
public interface AdClickListener {
  /**
   * Called once the click has been handled, for example to track the tap's point.
   */
  void onAdClick(boolean isVideoClick);
}
