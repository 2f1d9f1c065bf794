/*
 * Contract a video presenter uses to drive its container: it exposes the activity and views,
 * receives the presenter through bindPresenter, and accepts progress, text, volume, countdown and
 * exit-dialog updates. Optional updates default to doing nothing, so each container overrides only
 * what its layout can show.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.IAdContainer;

public interface VideoContainer extends IAdContainer {
  Activity getActivity();

  default View getVideoLayout() {
    return null;
  }

  View getAdView();

  FrameLayout getTemplateLayout();

  View getCoverView();

  void bindPresenter(VideoContainerPresenter presenter);

  void updateProgress(int value);

  /**
   * 设置视频描述文本
   */
  default void setDescriptionText(String text) {
  }

  /**
   * 设置音量状态
   */
  default void setVolumeState(boolean isMuted) {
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
  default void setRewardLeftTime(int sec) {
  }

  /**
   * 设置标题文本
   */
  default void setTitleText(String text) {
  }

  /**
   * 显示确认退出弹窗
   */
  default void showExitConfirmDialog(ExitConfirmState state) {
  }
}
