package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/** What an end card's taps do to the ad's run: a click opens the ad, close ends it. */
public final class EndCardController {
  public final VideoPlayPresenter presenter;
  /** 1 or 2: which end card is shown. */
  public final int endCardType;

  public EndCardController(VideoPlayPresenter presenter, int endCardType) {
    this.presenter = presenter;
    this.endCardType = endCardType;
  }

  /**
   * Ends the run with reason endcard_close. A close after the run has ended does nothing.
   */
  public void close() {
    presenter.closeAd("endcard_close");
  }

  /** A click at clickPosition: the host hears "adClick", then the ad's link opens. */
  public void handleClick(String clickPosition, Object extra) {
    // The host's callback is optional; the click is tracked and handled without it.
    if (presenter.adFlowContext.eventCallback != null) {
      presenter.adFlowContext.eventCallback.onEvent("adClick", extra);
    }
    // endcard_click is tracked before the presenter tracks its own click event.
    TrackManager.getInstance().track(new TrackEvent(presenter.adFlowContext, "endcard_click")
            .putString("click_position", clickPosition).putValue("end_card_type", endCardType));
    // isVideoClick is false because an end card tap is never on the video.
    presenter.handleClick(clickPosition, false);
  }
}
