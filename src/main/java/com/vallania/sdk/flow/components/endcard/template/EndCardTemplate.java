package com.vallania.sdk.flow.components.endcard.template;

import com.vallania.sdk.flow.components.endcard.EndCardListener;

/** An end card drawn by the ad itself, over the card's own views. */
public interface EndCardTemplate {
  void setListener(EndCardListener listener);

  /**
   * The HTML card takes its WebView out of the overlay and destroys it.
   */
  void destroy();
}
