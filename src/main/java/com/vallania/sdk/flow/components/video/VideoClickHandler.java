/*
 * Handles one ad click for a video play presenter. It sends adClick to the flow's event callback
 * and records a click_start tracking event carrying the ad's URLs and click sequences. It then
 * hands the click to the presenter's handleClick and finally to the optional chained ClickAction.
 * The presenter must be non-null, because handleClick is called outside the try.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdEventCallback;
import com.vallania.sdk.flow.components.helper.AdClickListener;
import com.vallania.sdk.flow.context.AdFlowContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

public final class VideoClickHandler implements AdClickListener {

  public final VideoPlayPresenter presenter;
  /**
   * Optional next handler, called last with the same flag.
   */
  public final ClickAction callback;

  public VideoClickHandler(VideoPlayPresenter presenter, ClickAction callback) {
    this.presenter = presenter;
    this.callback = callback;
  }

  @Override
  public final void onAdClick(boolean isVideoClick) {
    // 发送广告点击事件
    try {
      AdFlowContext af = presenter.adFlowContext;
      if (af != null) {
        AdEventCallback cb = af.eventCallback;
        if (cb != null) {
          cb.onEvent("adClick", null);
        }
        // All values default to empty strings, so the event is still sent with empty values when
        // there is no ad response.
        String clickThroughUrl = "";
        String finalUrl = "";
        String defaultUrl = "";
        String bundleId = "";
        String landingPageUrl = "";
        String clickNativeSequence = "";
        String clickSpecialSequence = "";
        AdResponse adResponse = presenter.adResponse;
        if (adResponse != null) {
          if (adResponse.getVideoResponse() != null) {
            // The click-through URL comes only from the video part of the response; the other
            // values come from the response itself.
            clickThroughUrl = presenter.adResponse.getVideoResponse().getClickThroughUrl();
          }
          finalUrl = presenter.adResponse.getFinalUrl();
          defaultUrl = presenter.adResponse.getDefaultUrl();
          bundleId = presenter.adResponse.getBundle();
          landingPageUrl = presenter.adResponse.getLandingPageUrl();
          clickNativeSequence = presenter.adResponse.getClickNativeSequence();
          clickSpecialSequence = presenter.adResponse.getClickSpecialSequence();
        }
        // The start time is stored on the presenter so code there can read it after this click.
        presenter.clickStartTime = System.currentTimeMillis();
        // click_position is always click_video, whatever isVideoClick is.
        TrackManager.getInstance().track(new TrackEvent(presenter.adFlowContext, "click_start")
                .putValue("click_start_time", presenter.clickStartTime)
                .putString("click_through_url", clickThroughUrl)
                .putString("final_url", finalUrl)
                .putString("default_url", defaultUrl)
                .putString("bundle_id", bundleId)
                .putString("landing_page_url", landingPageUrl)
                .putString("click_native_sequence", clickNativeSequence)
                .putString("click_special_sequence", clickSpecialSequence)
                .putString("click_position","click_video"));
      }
    } catch (Exception e) {
      // A failure in the callback or in tracking is only logged; handleClick still runs, and it
      // also runs when there is no flow context.
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] Failed send ad click: " + e);
    }
    // 处理模板点击
    presenter.handleClick("template_click", isVideoClick);
    if (callback != null) {
      callback.onAdClick(isVideoClick);
    }
  }
}
