package com.vallania.sdk.flow;

/** The host's listener for an ad's events ("adClick", "adSkip", "adRewarded", "adClose", ...). */
public interface AdEventCallback {
  /**
   * Events are told apart by their name string alone.
   */
  void onEvent(String event, Object data);
}
