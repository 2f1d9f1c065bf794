package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.flow.components.helper.AdClickListener;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/** A tap on the video at (x, y); once the click is handled, its point is tracked. */
public final class ClickAction implements AdClickListener {
  public final VideoPlayPresenter presenter;
  /**
   * x and y are stored as the caller gave them; no unit is set here.
   */
  public final float x;
  public final float y;

  public ClickAction(VideoPlayPresenter presenter, float x, float y) {
    this.presenter = presenter;
    this.x = x;
    this.y = y;
  }

  @Override
  public void onAdClick(boolean isVideoClick) {
    // Only tracks the point. Opening the ad's link is not done here.
    TrackManager.getInstance().track(new TrackEvent(presenter.adFlowContext, "click_coordinates")
            .putValue("x", x).putValue("y", y).putValue("is_video_click", isVideoClick));
  }
}
