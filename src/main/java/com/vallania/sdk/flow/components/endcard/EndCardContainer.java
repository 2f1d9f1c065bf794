/*
 * render fills the card from the ad response, the listener takes its taps, and the card exposes
 * its loading view and Activity.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.view.View;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.IAdContainer;

/** The card shown after an ad's video. */
public interface EndCardContainer extends IAdContainer {
  void render(AdResponse adResponse);

  void setListener(EndCardListener listener);

  View getLoadingContainer();

  Activity getContainerActivity();
}
