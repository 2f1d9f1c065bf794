package com.vallania.sdk.flow.components.endcard;

/** Told of taps on an end card's icon and call to action; hands them to its controller. */
public class EndCardListener {
  /**
   * Must be set before the first tap. The presenter sets it right after creating the listener.
   */
  public EndCardController controller;

  public void onIconClick() {
    controller.handleClick("endcard_icon_click", null);
  }

  public void onCtaClick() {
    controller.handleClick("endcard_cta_click", null);
  }
}
