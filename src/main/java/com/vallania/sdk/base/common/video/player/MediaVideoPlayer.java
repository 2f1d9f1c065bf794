/*
 * Prepares the file asynchronously in the constructor and reports the outcome to the listener.
 */
package com.vallania.sdk.base.common.video.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/** {@link IVideoPlayer} on the platform's MediaPlayer. */
public final class MediaVideoPlayer implements IVideoPlayer {
  private final MediaPlayer player = new MediaPlayer();
  /**
   * MediaPlayer calls such as start or getDuration are invalid before preparation, so this flag
   * guards every call.
   */
  private boolean prepared;

  public MediaVideoPlayer(String path, Listener listener) {
    player.setOnPreparedListener(mp -> {
      prepared = true;
      listener.onPrepared();
    });
    player.setOnCompletionListener(mp -> listener.onCompleted());
    player.setOnErrorListener((mp, what, extra) -> {
      listener.onError("media error " + what + "/" + extra);
      // Returning true marks the error as handled, so the completion listener is not also called.
      return true;
    });
    try {
      player.setDataSource(path);
      player.prepareAsync();
    } catch (Exception e) {
      // A bad path is reported synchronously, before the constructor returns.
      listener.onError(String.valueOf(e));
    }
  }

  @Override
  public void start() {
    if (prepared) {
      player.start();
    }
  }

  @Override
  public void pause() {
    if (prepared && player.isPlaying()) {
      player.pause();
    }
  }

  @Override
  public boolean isPlaying() {
    return prepared && player.isPlaying();
  }

  @Override
  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : 0;
  }

  @Override
  public int getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  @Override
  public void setMuted(boolean muted) {
    float volume = muted ? 0f : 1f;
    player.setVolume(volume, volume);
  }

  @Override
  public void setDisplay(SurfaceHolder holder) {
    player.setDisplay(holder);
  }

  @Override
  public void release() {
    // Cleared first, so calls after release return 0 or do nothing.
    prepared = false;
    player.release();
  }
}
