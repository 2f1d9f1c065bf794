package com.vallania.sdk.base.common.logging;

import android.util.Log;

/** The SDK's log: each line goes to logcat under the tag "Vallania", prefixed with its event. */
public final class VallaniaLog {
  public enum AdLogEvent { CUSTOM }

  private VallaniaLog() {
  }

  public static void log(AdLogEvent event, String message) {
    // Debug level. The event prints by its enum name, e.g. "CUSTOM: ...".
    Log.d("Vallania", event + ": " + message);
  }
}
