/*
 * Video container for native ads, whose ad view, container layout, volume button and clickable
 * views are public fields this class never fills. bindPresenter stores the presenter and wires the
 * listeners once. Clickable views call onAdViewClick, the volume button calls onVolumeClick, and
 * the container layout sends taps to the play presenter as a video click. Progress, hide and
 * volume-view calls do nothing, and the activity is looked up from the ad view. destroy stops
 * playback, drops the presenter and clears listeners, child views and the volume icon.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.flow.components.helper.ActivityHelper;
import com.vallania.sdk.flow.components.helper.ViewClickHelper;

import java.util.List;

public final class NativeVideoContainer implements VideoContainer {
  public FrameLayout containerLayout;
  public View adView;
  public View contentView;
  public DisclaimerView disclaimerView;
  public ImageView volumeButton;
  /**
   * These views must be assigned before bindPresenter, since listeners are attached only there.
   */
  public List<View> clickableViews;
  public VideoContainerPresenter presenter;

  @Override
  public final View getAdView() {
    return adView;
  }

  @Override
  public final FrameLayout getTemplateLayout() {
    return containerLayout;
  }

  @Override
  public final View getCoverView() {
    return null;
  }

  @Override
  public final void bindPresenter(VideoContainerPresenter presenter) {
    this.presenter = presenter;
    // 绑定交互事件
    setupClickListeners();
  }

  @Override
  public final void onHide() {
  }

  @Override
  public final ImageView getVolumeView() {
    return null;
  }

  @Override
  public final Activity getActivity() {
    // The activity is looked up from the ad view on each call; with no ad view the result is null.
    if(adView != null){

      return ActivityHelper.getActivity(adView);
    }
    return null;
  }

  @Override
  public final void updateProgress(int value) {
  }

  /**
   * 设置音量按钮的显示状态
   */
  @Override
  public final void setVolumeState(boolean isMuted) {
    if (volumeButton != null) {
      // 根据静音状态设置不同的图标（这里复用全屏的图标资源）
      volumeButton.setBackgroundResource(
          isMuted ? R.mipmap.vallania_ic_volume_off : R.mipmap.vallania_ic_volume_up);
    }
  }

  /**
   * The video stops, then presenter is cleared, so any click that still fires during teardown is ignored by the
   * null checks in the listeners.
   */
  @Override
  public final void destroy() {
    try {
      if (presenter != null) {
        presenter.playPresenter.stopPlayback();
      }
      presenter = null;
      if (containerLayout != null) {
        containerLayout.removeAllViews();
      }
      // Listeners are removed before the list is emptied, so the views stop calling back and the
      // list no longer holds them.
      if (clickableViews != null) {
        if (!clickableViews.isEmpty()) {
          for (View clickView : clickableViews) {
            if (clickView != null) {
              clickView.setOnClickListener(null);
            }
          }
        }
        clickableViews.clear();
      }
      if (volumeButton != null) {
        // Both image and background are cleared, since setVolumeState puts the icon in the
        // background.
        volumeButton.setImageDrawable(null);
        volumeButton.setBackground(null);
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoContainer] destroy Failed: " + e);
    }
  }

  /**
   * 设置各个区域的点击事件监听器
   */
  public final void setupClickListeners() {
    try {
      // Each non-null view gets its own listener, and null entries are skipped.
      if (clickableViews != null && !clickableViews.isEmpty()) {
        for (View clickView : clickableViews) {
          if (clickView != null) {
            clickView.setOnClickListener(v -> {
              if (presenter != null) {
                presenter.onAdViewClick();
              }
            });
          }
        }
      }
      if (volumeButton != null) {
        volumeButton.setOnClickListener(v -> {
          if (presenter != null) {
            presenter.onVolumeClick();
          }
        });
      }
      if (containerLayout != null) {
        // Container taps reach onVideoClick through ViewClickHelper, the same route the fullscreen
        // container uses.
        ViewClickHelper.bindClick(this::onVideoClick, containerLayout);
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoContainer] setupClickListeners Failed: " + e);
    }
  }
  public final void onVideoClick(View v) {
    if (presenter != null) {
      // 视频区域点击
      VideoPlayPresenter playPresenter = presenter.playPresenter;
      // As in the fullscreen container, a ClickAction with the play presenter and two zero floats
      // is passed to performClick.
      playPresenter.performClick(new ClickAction(playPresenter, 0f, 0f));
    }
  }
}
