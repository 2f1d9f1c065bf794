package com.vallania.sdk.utils;

import com.vallania.sdk.flow.AdEventCallback;
import com.vallania.sdk.flow.context.AdFlowContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/** Steps of an ad's run shared by its screens. */
public final class FlowUtils {
  private FlowUtils() {
  }

  /** The video was left before its end: the host hears "adSkip" and the event is tracked. */
  public static void reportSkip(AdFlowContext context) {
    // Without a context there is neither a callback nor tracking.
    if (context == null) {
      return;
    }
    AdEventCallback callback = context.eventCallback;
    // A missing callback still lets the skip be tracked.
    if (callback != null) {
      callback.onEvent("adSkip", null);
    }
    TrackManager.getInstance().track(new TrackEvent(context, "video_skip"));
  }
}
