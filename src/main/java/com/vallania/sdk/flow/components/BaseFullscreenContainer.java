package com.vallania.sdk.flow.components;

import android.view.View;

import com.vallania.sdk.flow.api.ApiInvoker;

/** A screen that fills the ad Activity: its close button and the SDK APIs it calls. */
public abstract class BaseFullscreenContainer implements IAdContainer {
  public final AdActivity activity;
  /**
   * Null where the screen has no close button; destroy checks for that.
   */
  public View closeButton;
  /**
   * Set by whoever builds the screen. The video screen and its end card share the presenter's
   * invoker.
   */
  public ApiInvoker apiInvoker;

  protected BaseFullscreenContainer(AdActivity activity) {
    this.activity = activity;
  }

  @Override
  public void destroy() {
    if (closeButton != null) {
      closeButton.setOnClickListener(null);
    }
  }
}
