/*
 * Holds the views of a fullscreen video ad, turning presenter calls into view updates and view
 * clicks into presenter calls. Most view fields are public and are not set in this class; the
 * exceptions are rewardTimerView, template and the exit-dialog fields. inflateTemplateOverlay
 * picks a template layer by template id and orientation. bindPresenter then wires the click
 * listeners and passes the presenter to that layer, so the layer must exist before bindPresenter
 * runs to receive it. Close clicks stop playback and end the ad directly. showExitConfirmDialog
 * builds a fullscreen dialog whose two buttons either resume the player or close the ad, and it
 * shares the dialog and its ExitConfirmState with destroy.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsManager;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.AdEventCallback;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.ImageLoadCallback;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.helper.ViewClickHelper;
import com.vallania.sdk.flow.components.video.template.Template1201Layer;
import com.vallania.sdk.flow.components.video.template.Template1202Layer;
import com.vallania.sdk.flow.components.video.template.Template1203Layer;
import com.vallania.sdk.flow.components.video.template.TemplateHorizontalLayer;
import com.vallania.sdk.flow.components.video.template.TemplateLayer;
import com.vallania.sdk.flow.context.AdFlowContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.FlowUtils;

import java.util.HashMap;

/**
 * 全屏视频容器实现，绑定 flow 的 FullscreenContainerInitConfig 完成渲染与逻辑。
 */
public final class FullscreenVideoContainer extends BaseFullscreenContainer implements VideoContainer {
  public FrameLayout overlayContainer;
  public FrameLayout videoLayout;
  public FrameLayout templateLayout;
  public View adView;
  public View contentView;
  public TextView titleView;
  public TextView descriptionView;
  public ImageView choiceButton;
  /**
   * Starts as the on-screen timer view, but showExitConfirmDialog repoints it at the dialog
   * message.
   */
  public TextView rewardTimerView;
  public ProgressBar progressBar;
  public DisclaimerView disclaimerView;
  public ImageView volumeButton;
  public View volumeLayout;

  /**
   * Null until bindPresenter; every click handler checks it and does nothing while it is null.
   */
  public VideoContainerPresenter presenter;

  public FullscreenContainerInitConfig initConfig;
  /**
   * Set only by inflateTemplateOverlay and released in destroy.
   */
  public TemplateLayer template;

  public Dialog exitConfirmDialog;
  public ExitConfirmState exitConfirmState;

  public FullscreenVideoContainer(AdActivity adActivity) {
    super(adActivity);
  }

  @Override
  public final Activity getActivity() {
    return activity;
  }

  @Override
  public final void bindPresenter(VideoContainerPresenter presenter) {
    // The presenter is stored before the listeners are set, because each listener reads this field
    // at click time.
    this.presenter = presenter;
    // 绑定交互事件
    setupClickListeners();
    // Only a layer already created by inflateTemplateOverlay gets the presenter as its listener; a
    // layer created later is not wired here.
    if (template != null) {
      template.setListener(presenter);
    }
  }

  @Override
  public final View getCoverView() {
    return null;
  }

  @Override
  public final View getVideoLayout() {
    return videoLayout;
  }

  @Override
  public final View getAdView() {
    return adView;
  }

  @Override
  public final FrameLayout getTemplateLayout() {
    return templateLayout;
  }

  @Override
  public final void updateProgress(int value) {
    // The value is passed through unchanged, so its meaning follows the bar's own max.
    if (progressBar != null) {
      progressBar.setProgress(value);
    }
  }

  /**
   * 设置音量按钮的显示状态
   */
  @Override
  public final void setVolumeState(boolean isMuted) {
    if (volumeButton != null) {
      // 根据静音状态设置不同的图标
      volumeButton.setBackgroundResource(
              isMuted ? R.mipmap.vallania_ic_volume_off : R.mipmap.vallania_ic_volume_up);
    }
  }

  /**
   * 根据模板ID创建并添加模板浮层
   */
  public final void inflateTemplateOverlay(FullscreenContainerInitConfig initConfig, FrameLayout overlayContainer) {
    // Nothing is built without a target container or template data; in both cases template keeps
    // whatever it held before.
    if (overlayContainer == null) {
      return;
    }
    try {
      // 获取模板数据
      TemplateData tpl = initConfig.templateData;
      if (tpl == null) {
        return;
      }

      // 根据模板ID创建不同的模板图层
      switch (tpl.getAdTemplateId()) {
        case 1201: // 视频模板1201
        case 1202: // 视频模板1202
        case 1203: // 视频模板1203
          // Orientation 2 takes priority over the id, so all three ids share the horizontal layer.
          if (initConfig.orientation == 2) {
            template = new TemplateHorizontalLayer();
          } else {
            switch (tpl.getAdTemplateId()) {
              case 1202:
                template = new Template1202Layer();
                break;
              case 1203:
                template = new Template1203Layer();
                break;
              // Only 1201 reaches this branch.
              default:
                template = new Template1201Layer();
                break;
            }
          }
          // 绑定模板数据并添加到容器
          template.bind(overlayContainer, tpl);
          // The layer is bound with the overlay container passed in, but attached to the
          // templateLayout field.
          template.attachContainer(templateLayout);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      // Failures are logged and swallowed, so template may hold a layer that was created but not
      // bound.
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FullScreenVideoContainer] inflateTemplateOverlay Failed: " + e);
    }
  }

  /**
   * 设置各个区域的点击事件监听器
   */
  public final void setupClickListeners() {
    // adView acts as the gate: without it no listener is set, even if the other views exist.
    if (adView == null) {
      return;
    }
    try {
      // 按钮区域点击事件
      if (closeButton != null) {
        // This is the inherited closeButton field, not the dialog's local button of the same name.
        closeButton.setOnClickListener(this::onButtonClick);
      }
      // 音量区域点击事件
      if (volumeLayout != null) {
        volumeLayout.setOnClickListener(v -> {
          if (presenter != null) {
            presenter.onVolumeClick();
          }
        });
      }

      // 视频区域点击事件
      if (templateLayout != null) {
        // Taps on the template area reach onVideoClick through ViewClickHelper.
        ViewClickHelper.bindClick(this::onVideoClick, templateLayout);
      }

      if (choiceButton != null) {
        choiceButton.setOnClickListener(this::onChoiceClick);
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FullScreenVideoContainer] setupClickListeners Failed: " + e);
    }
  }

  /**
   * 设置标题文本
   */
  @Override
  public final void setTitleText(String text) {
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * 设置描述文本
   */
  @Override
  public final void setDescriptionText(String text) {
    if (descriptionView != null) {
      descriptionView.setText(text);
    }
  }

  public final void onVideoClick(View v) {
    if (presenter != null) {
      // 视频区域点击
      VideoPlayPresenter playPresenter = presenter.playPresenter;
      // A ClickAction built around the same play presenter, with two float arguments fixed at 0,
      // is passed to performClick.
      playPresenter.performClick(new ClickAction(playPresenter, 0f, 0f));
    }
  }

  public final void onChoiceClick(View v) {
    // Choice clicks skip performClick and go straight to handleClick with the label
    // maticoo_choice_click and isVideoClick false.
    if (presenter != null) {
      // 选择按钮区域点击
      presenter.playPresenter.handleClick("maticoo_choice_click", false);
    }
  }

  public final void onButtonClick(View v) {
    if (presenter != null) {
      // 按钮点击
      VideoPlayPresenter playPresenter = presenter.playPresenter;
      VideoPlayerView videoView = playPresenter.videoView;
      // A skip is reported only while a player exists and has not completed, so closing after the
      // end is not a skip.
      if (videoView != null && !videoView.isCompleted) {
        FlowUtils.reportSkip(playPresenter.adFlowContext);
      }
      // Playback stops and every pending callback and message on the handler is removed (a null
      // token matches all), so no queued work runs after close.
      playPresenter.stopPlayback();
      playPresenter.handler.removeCallbacksAndMessages(null);
      AdFlowContext adFlowContext = playPresenter.adFlowContext;
      // With a flow context, the current reward flag is stored as reward_available and the ad ends
      // through finishAd; without one, closeAd is used instead. Both receive the reason
      // button_click.
      if (adFlowContext != null) {
        adFlowContext.putExtra("reward_available", playPresenter.rewardAvailable);
        playPresenter.finishAd("button_click");
      } else {
        playPresenter.closeAd("button_click");
      }
    }
  }

  /**
   * 设置奖励剩余时间
   * <p>
   * 功能描述：
   * 1. 根据传入的剩余秒数更新奖励计时器显示
   * 2. 处理包含占位符的详情文案格式化
   *
   * @param sec 剩余时间（秒）
   */
  @Override
  public final void setRewardLeftTime(int sec) {
    try {
      if (rewardTimerView != null) {
        String finalText;
        // The settings text is used when it is non-empty, otherwise the built-in default; in
        // either text, & marks where the countdown goes.
        String details = SettingsManager.INSTANCE.getSettings().rewardTips;
        if (TextUtils.isEmpty(details)) {
          finalText = "Watch & to earn your reward!";
        } else {
          finalText = details;
        }
        // A text without & is shown as plain text with no countdown.
        if (!TextUtils.isEmpty(finalText) && finalText.contains("&")) {
          // 格式化剩余时间文案
          // The shown count is sec + 1 with suffix "S", so 4 shows "5S". This keeps the text from
          // showing "0S" in the final second.
          String timerStr = (sec + 1) + "S";
          // 替换占位符"&"为实际的时间文案
          String formattedText = finalText.replace("&", timerStr);
          // Every & is replaced, but the position comes from the first & in the original text, so
          // only the first countdown is colored. Example: sec 4 with the default text gives
          // timerStr 5S, formattedText "Watch 5S to earn your reward!", startIndex 6 and endIndex
          // 8, so 5S turns blue.
          int startIndex = finalText.indexOf("&");
          int endIndex = startIndex + timerStr.length();
          SpannableString spannable = new SpannableString(formattedText);
          if (endIndex <= formattedText.length()) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
            spannable.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          // After showExitConfirmDialog, rewardTimerView is the dialog message, so this also
          // updates the dialog.
          rewardTimerView.setText(spannable);
        } else {
          rewardTimerView.setText(finalText);

        }
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FullScreenVideoContainer] setRewardLeftTime Failed: " + e);
    }
  }

  @Override
  public final void destroy() {
    try {
      // The state is cleared only when a dialog is still showing; a dialog already dismissed keeps
      // its last state.
      if (exitConfirmDialog != null && exitConfirmDialog.isShowing()) {
        exitConfirmDialog.dismiss();
        exitConfirmState = null;
      }
      if (template != null) {
        template.release();
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FullScreenVideoContainer] destroy dialog Failed: " + e);
    }
  }

  /**
   * 填充CTA区域信息
   *
   * @param adView 广告视图
   * @param cfg    CTA配置
   */
  public final void assembleCtaAreaInfo(View adView, FullscreenContainerInitConfig.CtaConfig cfg) {
    // Returns with nothing filled when either argument is missing.
    if (adView == null || cfg == null) {
      return;
    }
    try {
      // 获取UI控件引用
      ImageView iconImageView = adView.findViewById(R.id.video_bottom_icon_image);
      View cardView = adView.findViewById(R.id.card_view);

      // 设置CTA标题文本
      if (!TextUtils.isEmpty(cfg.title)) {
        // Each text is written only when its config value is non-empty, so an empty value leaves
        // the layout's existing text in place.
        TextView titleView = adView.findViewById(R.id.title);
        if (titleView != null) {
          titleView.setText(cfg.title);
        }
      }

      // 设置CTA描述文本
      if (!TextUtils.isEmpty(cfg.description)) {
        TextView descriptionView = adView.findViewById(R.id.description);
        if (descriptionView != null) {
          descriptionView.setText(cfg.description);
        }
      }

      // 设置CTA按钮文本
      if (!TextUtils.isEmpty(cfg.buttonText)) {
        Button ctaButton = adView.findViewById(R.id.cta_button);
        if (ctaButton != null) {
          ctaButton.setText(cfg.buttonText);
        }
      }

      // 加载CTA图标
      if (!TextUtils.isEmpty(cfg.iconUrl) && iconImageView != null) {
        // The icon goes through fillIcon, whose callback receives both the icon view and the card
        // view.
        fillIcon(cfg.iconUrl, iconImageView, cardView);
      }

      // 下载图片文件
      if (!TextUtils.isEmpty(cfg.imageUrl)) {
        // The image URL is downloaded with a null callback, so the result is not applied to any
        // view here.
        HashMap<String, Object> fileParams = new HashMap<>();
        fileParams.put("file_url", cfg.imageUrl);
        // 通过容器回调接口下载
        ApiCallConfig downloadConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
        downloadConfig.params = fileParams;
        // Without an apiInvoker from the base class, neither download runs and no error is raised.
        if (apiInvoker != null) {
          apiInvoker.invoke(downloadConfig, null);
        }
      }
      // 显示卡片视图
      if (cardView != null) {
        // The card is shown whether or not any field was filled.
        cardView.setVisibility(View.VISIBLE);
      }

    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FullScreenVideoContainer] assembleCtaAreaInfo Failed: " + e);
    }
  }

  /**
   * 加载应用图标
   *
   * @param url 图标URL
   */
  public final void fillIcon(String url, ImageView iconImageView, View cardView) {
    try {
      // An empty URL is rejected here too, so direct callers need not check it.
      if (TextUtils.isEmpty(url)) {
        return;
      }
      HashMap<String, Object> fileParams = new HashMap<>();
      fileParams.put("file_url", url);
      // 通过容器回调接口下载图标
      ApiCallConfig downloadConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
      downloadConfig.params = fileParams;
      if (apiInvoker != null) {
        apiInvoker.invoke(downloadConfig, new ImageLoadCallback(activity, iconImageView, cardView, R.mipmap.vallania_end_card_app_icon_b));
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FullScreenVideoContainer] fillIcon Failed: " + e);
    }
  }

  @Override
  public final void showExitConfirmDialog(ExitConfirmState state) {
    try {
      // The state is stored before any check, so it is kept even when no dialog appears because
      // the activity or layout is missing.
      exitConfirmState = state;
      if (activity == null) return;
      // 创建全屏对话框
      exitConfirmDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

      LayoutInflater inflater = activity.getLayoutInflater();
      View dialogLayout = null;
      // Orientation 1 uses vallania_exit_confirm_dialog, all others the _vertical layout. With no
      // initConfig nothing is inflated and the dialog is never shown.
      if (initConfig != null) {
        dialogLayout = inflater.inflate(
                initConfig.orientation == 1 ? R.layout.vallania_exit_confirm_dialog
                        : R.layout.vallania_exit_confirm_dialog_vertical, null);
      }
      if (dialogLayout == null) {
        return;
      }

      // From here on, every setRewardLeftTime call writes into this dialog message instead of the
      // earlier timer view.
      rewardTimerView = dialogLayout.findViewById(R.id.dialog_message);
      Button continueButton = dialogLayout.findViewById(R.id.dialog_continue_watch);
      // This local closeButton shadows the inherited field.
      Button closeButton = dialogLayout.findViewById(R.id.dialog_confirm_close);
      if (exitConfirmState != null) {
        // 更新弹窗中的奖励剩余时间
        VideoPlayPresenter p = exitConfirmState.playPresenter;
        // If that container is this one, the call fills the dialog message right away with the
        // current rewardLeftTime.
        if (p.container != null) {
          p.container.setRewardLeftTime(p.rewardLeftTime);
        }
      }

      // 设置按钮文本
      continueButton.setText(SettingsManager.INSTANCE.getSettings().continueWatchText);
      // 设置按钮点击事件
      continueButton.setOnClickListener(this::onContinueWatch);
      closeButton.setOnClickListener(this::onConfirmClose);

      // 设置对话框内容
      exitConfirmDialog.setContentView(dialogLayout);
      // A non-cancelable dialog also ignores the back key, so in this class only the two buttons
      // or destroy dismiss it.
      exitConfirmDialog.setCancelable(false); // 不允许点击外部关闭

      // 设置对话框窗口
      Window dialogWindow = exitConfirmDialog.getWindow();
      if (dialogWindow != null) {
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        // 移除对话框窗口的内边距，确保占满整个屏幕
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

        // 允许窗口延伸到屏幕边界之外
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // 设置背景为透明，避免遮挡Activity
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置对话框背景变暗
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setDimAmount(0.5f); // 设置背景变暗程度，0.0-1.0之间
      }
      // 显示对话框
      exitConfirmDialog.show();
    } catch (Exception e) {
      // Any exception raised before show, such as a button missing from the inflated layout, is
      // logged and the dialog is not shown.
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FullScreenVideoContainer] showExitConfirmDialog Failed: " + e);
    }
  }

  /**
   * 处理继续观看按钮点击事件
   * <p>
   * 功能描述：
   * 1. 恢复视频播放
   * 2. 关闭确认退出弹窗
   *
   * @param v 点击的视图
   */
  public final void onContinueWatch(View v) {
    // Without a stored state, the only effect is dismissing the dialog.
    if (exitConfirmState != null) {
      try {
        // 恢复视频播放
        VideoPlayerView player = exitConfirmState.playPresenter.videoView;
        if (player != null) {
          // The pause type is set both through the setter and directly on the field before
          // playback restarts.
          player.setPauseType(PauseType.Normal);
          player.pauseType = PauseType.Normal;
          IVideoPlayer p = player.videoPlayer;
          if (p != null) {
            p.start();
          }
          // The control view is made visible again once playback resumes.
          View cv = player.controlView;
          if (cv != null) {
            cv.setVisibility(View.VISIBLE);
          }
        }
        // 追踪继续观看事件
        AdFlowContext af = exitConfirmState.playPresenter.adFlowContext;
        // Tracking has its own try, so a failure there is logged under its own message rather than
        // the outer one.
        try {
          TrackEvent trackEvent = new TrackEvent(af, "exit_confirm_continue_watch");
          TrackManager.getInstance().track(trackEvent);
        } catch (Exception e) {
          VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">> [TrackHelper] trackExitConfirmContinueWatch Failed: " + e);
        }
      } catch (Exception e) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] onContinueWatch Failed: " + e);
      }
    }
    // The dialog is dismissed on every path, even when state is null or resuming failed.
    if (exitConfirmDialog != null) {
      exitConfirmDialog.dismiss();
    }
  }

  /**
   * 处理确认关闭按钮点击事件
   * <p>
   * 功能描述：
   * 1. 通知跳过并关闭广告
   * 2. 关闭确认退出弹窗
   *
   * @param v 点击的视图
   */
  public final void onConfirmClose(View v) {
    if (exitConfirmState != null) {
      try {
        // 通知跳过并关闭广告
        AdEventCallback cb = exitConfirmState.playPresenter.adFlowContext.eventCallback;
        if (cb != null) {
          cb.onEvent("adSkip", null);
        }
        exitConfirmState.playPresenter.closeAd("exit_confirm");
        // 追踪确认关闭事件
        AdFlowContext af = exitConfirmState.playPresenter.adFlowContext;
        try {
          TrackEvent trackEvent = new TrackEvent(af, "exit_confirm_close");
          TrackManager.getInstance().track(trackEvent);
        } catch (Exception e) {
          VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ">> [TrackHelper] trackExitConfirmAction Failed: " + e);
        }
      } catch (Exception e) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] onConfirmClose Failed: " + e);
      }
    }
    // As in onContinueWatch, the dialog is dismissed on every path.
    if (exitConfirmDialog != null) {
      exitConfirmDialog.dismiss();
    }
  }
}
