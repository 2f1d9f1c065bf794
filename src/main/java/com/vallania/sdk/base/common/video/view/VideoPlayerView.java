/*
 * Wraps a surface that hosts the picture and a player created for each play. The surface callbacks
 * keep the holder, and whichever of play and surfaceCreated runs second attaches the display.
 * pauseType is shared between pause and the player's prepared callback: a dialog pause made before
 * the file is ready stops autostart.
 */
package com.vallania.sdk.base.common.video.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.MediaVideoPlayer;

/**
 * Shows a video file: the picture (controlView, a surface) and its player. It starts as soon as the
 * file is ready, unless a dialog paused it.
 */
public final class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback {
  public boolean isCompleted;
  public PauseType pauseType = PauseType.Normal;
  public IVideoPlayer videoPlayer;
  public View controlView;
  private SurfaceHolder surfaceHolder;

  public VideoPlayerView(Context context) {
    super(context);
    SurfaceView surface = new SurfaceView(context);
    // The view tracks the surface's creation and destruction so the player is attached to it only
    // while it exists.
    surface.getHolder().addCallback(this);
    addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    controlView = surface;
  }

  public void setPauseType(PauseType pauseType) {
    this.pauseType = pauseType;
  }

  public void play(String path, IVideoPlayer.Listener listener) {
    videoPlayer = new MediaVideoPlayer(path, new IVideoPlayer.Listener() {
      @Override
      public void onPrepared() {
        // Preparation is asynchronous, so videoPlayer is set by now. A dialog pause keeps playback
        // stopped, but the listener still hears of the preparation.
        if (pauseType == PauseType.Normal) {
          videoPlayer.start();
        }
        listener.onPrepared();
      }

      @Override
      public void onCompleted() {
        isCompleted = true;
        listener.onCompleted();
      }

      @Override
      public void onError(String what) {
        listener.onError(what);
      }
    });
    // If the surface already exists it is attached now; otherwise surfaceCreated attaches it
    // later.
    if (surfaceHolder != null) {
      videoPlayer.setDisplay(surfaceHolder);
    }
  }

  /** Pauses for the given reason; the picture is hidden while a dialog covers it. */
  public void pause(PauseType type) {
    setPauseType(type);
    if (videoPlayer != null) {
      videoPlayer.pause();
    }
    // A Normal pause keeps the picture visible.
    if (type != PauseType.Normal && controlView != null) {
      controlView.setVisibility(View.INVISIBLE);
    }
  }

  public void release() {
    if (videoPlayer != null) {
      videoPlayer.release();
      // Nulled so that later pauses and surface callbacks skip the released player.
      videoPlayer = null;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceHolder = holder;
    if (videoPlayer != null) {
      videoPlayer.setDisplay(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceHolder = null;
    if (videoPlayer != null) {
      // The player is detached so it no longer draws to the destroyed surface.
      videoPlayer.setDisplay(null);
    }
  }
}
