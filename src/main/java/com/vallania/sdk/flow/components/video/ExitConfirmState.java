package com.vallania.sdk.flow.components.video;

/** The video run an exit dialog asks about. */
public final class ExitConfirmState {
  /**
   * The video stays paused with PauseType.Dialog while the dialog is shown.
   */
  public final VideoPlayPresenter playPresenter;

  public ExitConfirmState(VideoPlayPresenter playPresenter) {
    this.playPresenter = playPresenter;
  }
}
