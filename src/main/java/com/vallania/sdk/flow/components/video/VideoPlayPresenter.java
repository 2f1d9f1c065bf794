/*
 * Drives one video ad from download to close. start adds a VideoPlayerView to the screen and plays
 * the downloaded file; onPrepared then starts a 250 ms tick on the main-looper handler that feeds
 * progress and the reward countdown to the container. Completion leads to finishAd, which pays an
 * earned reward at most once and then, only in the ad Activity, shows an end card of type 1 or 2
 * or closes. closeAd acts only on its first call, clears all pending handler work, and finishes
 * the Activity or destroys a native screen.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.AdEventCallback;
import com.vallania.sdk.flow.api.ApiInvoker;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardContainer;
import com.vallania.sdk.flow.components.endcard.EndCardController;
import com.vallania.sdk.flow.components.endcard.EndCardListener;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer;
import com.vallania.sdk.flow.components.endcard.EndCardNativeContainer2;
import com.vallania.sdk.flow.context.AdFlowContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.FlowUtils;

/**
 * One video ad's run on a video screen: downloads and plays the video, reports progress and the
 * reward countdown, handles clicks and mute, and at the end pays the reward, shows the end card
 * (full screen only) and closes.
 */
public final class VideoPlayPresenter implements IVideoPlayer.Listener {
  static final long TICK_MS = 250;
  static final long END_CARD_CLOSE_DELAY_MS = 3000;

  public final AdFlowContext adFlowContext;
  public final AdResponse adResponse;
  public final VideoContainer container;
  /** The ad Activity; null for a native video in the host's layout. */
  public final AdActivity activity;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final ApiInvoker apiInvoker = new ApiInvoker();
  public VideoPlayerView videoView;
  public long clickStartTime;
  /**
   * Set when the video completes; it stops the countdown and lets back leave without the exit
   * dialog.
   */
  public boolean rewardAvailable;
  public int rewardLeftTime;
  public boolean muted;
  public EndCardContainer endCard;
  /**
   * Guards finishAd so adRewarded fires at most once per run.
   */
  private boolean rewardSent;
  /**
   * Set by the first closeAd; it makes later closes do nothing and stops a late download from
   * starting playback.
   */
  private boolean closed;
  private final Runnable tick = this::onTick;

  public VideoPlayPresenter(AdFlowContext adFlowContext, VideoContainer container, AdActivity activity) {
    this.adFlowContext = adFlowContext;
    this.adResponse = adFlowContext.adResponse;
    this.container = container;
    this.activity = activity;
  }

  /** Puts the player in the screen's video area and plays the ad's video once downloaded. */
  public void start() {
    container.setVolumeState(muted);
    // Uses the video layout when the screen has one, else the template layout; one of them must be
    // non-null. Index 0 puts the player under the area's other children, so overlays draw on top.
    View area = container.getVideoLayout() != null ? container.getVideoLayout() : container.getTemplateLayout();
    videoView = new VideoPlayerView(area.getContext());
    ((ViewGroup) area).addView(videoView, 0, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    VideoResponse video = adResponse.getVideoResponse();
    // The callback checks closed first, so a download that finishes after the ad closed does not
    // play; a failed download goes through onError, which closes the run.
    FileDownloadManager.downloadFileAsync(video == null ? null : video.getMediaUrl(), (file, error) -> {
      if (closed) {
        return;
      }
      if (file == null) {
        onError("video download: " + error);
      } else {
        videoView.play(file.getPath(), this);
      }
    });
  }

  @Override
  public void onPrepared() {
    // Applies a mute toggled before the player was ready, then starts the tick loop.
    videoView.videoPlayer.setMuted(muted);
    fire("adShow", null);
    track(new TrackEvent(adFlowContext, "video_start"));
    handler.post(tick);
  }

  @Override
  public void onCompleted() {
    // Stops the tick first so a pending one cannot overwrite the final 100%.
    handler.removeCallbacks(tick);
    container.updateProgress(100);
    rewardAvailable = true;
    adFlowContext.putExtra("reward_available", Boolean.TRUE);
    track(new TrackEvent(adFlowContext, "video_complete"));
    finishAd("video_complete");
  }

  @Override
  public void onError(String what) {
    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] play Failed: " + what);
    fire("adShowFailed", what);
    track(new TrackEvent(adFlowContext, "video_error").putString("error", what));
    closeAd("error");
  }

  /** Progress, and for a rewarded ad the whole seconds left before the reward is earned. */
  void onTick() {
    IVideoPlayer player = videoView == null ? null : videoView.videoPlayer;
    if (player == null) {
      return;
    }
    int position = player.getCurrentPosition();
    int duration = player.getDuration();
    // Example: position 12400 ms of 30000 gives 1240000 / 30000 = 41%; the long multiply keeps
    // position * 100 from overflowing an int. A duration of 0 or less skips the bar.
    if (duration > 0) {
      container.updateProgress((int) (position * 100L / duration));
    }
    if (adResponse.isRewardAdType() && !rewardAvailable) {
      // Whole seconds, rounded down: 17600 ms left shows 17; the max keeps a position past the
      // duration at 0.
      rewardLeftTime = Math.max(0, duration - position) / 1000;
      container.setRewardLeftTime(rewardLeftTime);
    }
    handler.postDelayed(tick, TICK_MS);
  }

  public void performClick(ClickAction action) {
    new VideoClickHandler(this, action).onAdClick(true);
  }

  /** Opens where the ad leads: its final URL, else the video's, the landing page's, the default. */
  public void handleClick(String clickPosition, boolean isVideoClick) {
    VideoResponse video = adResponse.getVideoResponse();
    // The first non-empty of four URLs wins: with an empty final URL and a click-through set, the
    // click-through opens even if a landing page exists.
    String url = firstNonEmpty(adResponse.getFinalUrl(), video == null ? null : video.getClickThroughUrl(),
            adResponse.getLandingPageUrl(), adResponse.getDefaultUrl());
    // Tracked before the checks, so a click with no URL or no Activity is still recorded.
    track(new TrackEvent(adFlowContext, "click").putString("click_position", clickPosition)
            .putValue("is_video_click", isVideoClick).putValue("click_start_time", clickStartTime)
            .putString("url", url));
    Activity host = container.getActivity();
    if (url == null || host == null) {
      return;
    }
    // A failure to open, for example no app for the URL, is logged and the ad goes on.
    try {
      host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] open " + url + " Failed: " + e);
    }
  }

  public void toggleMute() {
    muted = !muted;
    if (videoView != null && videoView.videoPlayer != null) {
      videoView.videoPlayer.setMuted(muted);
    }
    container.setVolumeState(muted);
    track(new TrackEvent(adFlowContext, muted ? "video_mute" : "video_unmute"));
  }

  /** Back: a rewarded video not yet earned asks first; otherwise it is left like the close button. */
  public void onBackPressed() {
    if (endCard != null) {
      closeAd("back_press");
    } else if (adResponse.isRewardAdType() && !rewardAvailable && videoView != null && !videoView.isCompleted) {
      videoView.pause(PauseType.Dialog);
      track(new TrackEvent(adFlowContext, "exit_confirm_show"));
      container.showExitConfirmDialog(new ExitConfirmState(this));
    } else {
      if (videoView != null && !videoView.isCompleted) {
        FlowUtils.reportSkip(adFlowContext);
      }
      // Copies the field into the extra so that finishAd pays the reward only when it was earned.
      adFlowContext.putExtra("reward_available", rewardAvailable);
      finishAd("back_press");
    }
  }

  public void stopPlayback() {
    handler.removeCallbacks(tick);
    if (videoView != null) {
      videoView.release();
    }
  }

  /** The video is over: the reward if earned, then the end card where the ad has one, else close. */
  public void finishAd(String reason) {
    stopPlayback();
    // Needs the extra set to TRUE, a rewarded ad and no earlier payment, so a second finishAd does
    // not reward again.
    if (Boolean.TRUE.equals(adFlowContext.getExtra("reward_available")) && adResponse.isRewardAdType() && !rewardSent) {
      rewardSent = true;
      fire("adRewarded", null);
      track(new TrackEvent(adFlowContext, "reward"));
    }
    track(new TrackEvent(adFlowContext, "ad_finish").putString("reason", reason));
    // A native video stops here, with no end card and no close; the host ends it through
    // destroy().
    if (activity == null) {
      return;
    }
    int type = adResponse.getEndCardType();
    // endCard == null stops a repeat finishAd from building a second card; it closes instead, as
    // do types other than 1 and 2.
    if (endCard == null && (type == 1 || type == 2)) {
      showEndCard(type);
    } else {
      closeAd(reason);
    }
  }

  public void closeAd(String reason) {
    if (closed) {
      return;
    }
    closed = true;
    stopPlayback();
    // Clears the tick and any pending reveal of the end card's close button.
    handler.removeCallbacksAndMessages(null);
    track(new TrackEvent(adFlowContext, "ad_close").putString("reason", reason));
    fire("adClose", reason);
    // The screens go with the Activity (destroy); a native video's screen goes now.
    if (activity != null) {
      // finish leads to onDestroy, whose closeAd call then returns at once.
      activity.finish();
    } else {
      container.destroy();
    }
  }

  public void destroy() {
    stopPlayback();
    container.destroy();
    if (endCard != null) {
      endCard.destroy();
    }
  }

  void showEndCard(int type) {
    container.onHide();
    container.destroy();
    EndCardListener listener = new EndCardListener();
    listener.controller = new EndCardController(this, type);
    BaseFullscreenContainer screen;
    // Type 2 builds the second native card; any other value, in practice 1, builds the first.
    if (type == 2) {
      EndCardNativeContainer2 card = new EndCardNativeContainer2(activity);
      card.context = adFlowContext;
      screen = card;
      endCard = card;
    } else {
      EndCardNativeContainer card = new EndCardNativeContainer(activity);
      card.context = adFlowContext;
      screen = card;
      endCard = card;
    }
    // The card shares the presenter's ApiInvoker and gets a listener whose controller routes its
    // taps back to this presenter.
    screen.apiInvoker = apiInvoker;
    endCard.setListener(listener);
    try {
      endCard.render(adResponse);
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] end card Failed: " + e);
      closeAd("endcard_error");
      return;
    }
    track(new TrackEvent(adFlowContext, "endcard_show").putValue("end_card_type", type));
    // The end card's close button comes after a short wait.
    handler.postDelayed(() -> {
      if (screen.closeButton != null) {
        screen.closeButton.setVisibility(View.VISIBLE);
      }
    }, END_CARD_CLOSE_DELAY_MS);
  }

  void fire(String event, Object data) {
    AdEventCallback callback = adFlowContext.eventCallback;
    if (callback != null) {
      callback.onEvent(event, data);
    }
  }

  static void track(TrackEvent event) {
    TrackManager.getInstance().track(event);
  }

  /**
   * Empty and null both count as missing; if all are missing the result is null, which handleClick
   * treats as nothing to open.
   */
  private static String firstNonEmpty(String... values) {
    for (String value : values) {
      if (!TextUtils.isEmpty(value)) {
        return value;
      }
    }
    return null;
  }
}
