package com.vallania.sdk.flow.context;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdEventCallback;

import java.util.HashMap;
import java.util.Map;

/** One ad's run: its response, the host's callback, and values the steps hand on to each other. */
public final class AdFlowContext {
  public final AdResponse adResponse;
  public AdEventCallback eventCallback;
  /**
   * Keys are free text shared between the steps: a second put under one key replaces the first
   * value, and a key never put reads as null.
   */
  private final Map<String, Object> extras = new HashMap<>();

  public AdFlowContext(AdResponse adResponse, AdEventCallback eventCallback) {
    this.adResponse = adResponse;
    this.eventCallback = eventCallback;
  }

  public void putExtra(String key, Object value) {
    extras.put(key, value);
  }

  public Object getExtra(String key) {
    return extras.get(key);
  }
}
