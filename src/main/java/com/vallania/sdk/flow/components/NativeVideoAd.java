package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.components.video.NativeVideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainerPresenter;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.AdFlowContext;

/**
 * A native video ad in the host's layout, as {@link AdActivity} is for the full-screen video: the
 * host fills the container's views, the ad's events come through the flow's callback, and the
 * returned presenter's destroy() ends it.
 */
public final class NativeVideoAd {
  private NativeVideoAd() {
  }

  /**
   * No Activity is involved, so no end card is shown. The presenter destroys the container itself
   * on close.
   */
  public static VideoPlayPresenter show(AdFlowContext flow, NativeVideoContainer container) {
    // A null activity makes finishAd stop after the reward, and makes closeAd destroy the
    // container instead of finishing an Activity.
    VideoPlayPresenter presenter = new VideoPlayPresenter(flow, container, null);
    // The presenter is bound before start; playback begins only after the video downloads.
    container.bindPresenter(new VideoContainerPresenter(presenter));
    presenter.start();
    return presenter;
  }
}
