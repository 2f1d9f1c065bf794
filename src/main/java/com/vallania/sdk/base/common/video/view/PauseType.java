package com.vallania.sdk.base.common.video.view;

/** Why the video is paused: Normal (not paused by the screen), or by a dialog over it. */
public enum PauseType {
  /**
   * Normal lets a prepared video start by itself; Dialog holds it.
   */
  Normal,
  Dialog
}
