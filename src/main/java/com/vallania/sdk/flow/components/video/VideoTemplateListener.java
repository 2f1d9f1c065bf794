package com.vallania.sdk.flow.components.video;

/** Told when the template overlay over a video is tapped. */
public interface VideoTemplateListener {
  /**
   * Each tap counts as an ad click that is not on the video.
   */
  void onTemplateClick();
}
