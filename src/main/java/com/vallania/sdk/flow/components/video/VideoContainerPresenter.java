package com.vallania.sdk.flow.components.video;

/** Turns a video screen's taps into the video run's actions. */
public final class VideoContainerPresenter implements VideoTemplateListener {
  public final VideoPlayPresenter playPresenter;

  public VideoContainerPresenter(VideoPlayPresenter playPresenter) {
    this.playPresenter = playPresenter;
  }

  /** A tap on the ad outside the video (title, icon, button of a native layout). */
  public void onAdViewClick() {
    // Each tap gets a new handler with no ClickAction, so no point is tracked and isVideoClick is
    // false.
    new VideoClickHandler(playPresenter, null).onAdClick(false);
  }

  @Override
  public void onTemplateClick() {
    // Handled the same way as onAdViewClick.
    new VideoClickHandler(playPresenter, null).onAdClick(false);
  }

  public void onVolumeClick() {
    // Also updates the screen's volume button and tracks mute or unmute.
    playPresenter.toggleMute();
  }
}
