package com.vallania.sdk.base.common.video.player;

import android.view.SurfaceHolder;

/** Plays one video file. */
public interface IVideoPlayer {
  /**
   * onPrepared means the file can play. onError carries a readable cause.
   */
  interface Listener {
    void onPrepared();

    void onCompleted();

    void onError(String what);
  }

  void start();

  void pause();

  boolean isPlaying();

  /** Milliseconds played. */
  int getCurrentPosition();

  /** Milliseconds in all; 0 before prepared. */
  int getDuration();

  void setMuted(boolean muted);

  void setDisplay(SurfaceHolder holder);

  void release();
}
