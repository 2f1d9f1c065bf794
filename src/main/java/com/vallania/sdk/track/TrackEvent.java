package com.vallania.sdk.track;

import com.vallania.sdk.flow.context.AdFlowContext;

import org.json.JSONException;
import org.json.JSONObject;

/** One tracked event of an ad: its name, the ad's id and the values put on it. */
public final class TrackEvent {
  public final String name;
  private final JSONObject values = new JSONObject();

  public TrackEvent(AdFlowContext context, String name) {
    this.name = name;
    // "event" and "ad_id" are put first, so a later putValue with the same key overwrites them.
    put("event", name);
    if (context != null && context.adResponse != null) {
      put("ad_id", context.adResponse.getId());
    }
  }

  public TrackEvent putValue(String key, Object value) {
    return put(key, value);
  }

  public TrackEvent putString(String key, String value) {
    // Unlike putValue, where org.json drops a key put with null, a null here is sent as "" and the
    // key stays.
    return put(key, value == null ? "" : value);
  }

  private TrackEvent put(String key, Object value) {
    try {
      values.put(key, value);
    } catch (JSONException ignored) {
      // Only a non-finite number is refused; such a value is left out.
    }
    return this;
  }

  public JSONObject toJson() {
    return values;
  }
}
