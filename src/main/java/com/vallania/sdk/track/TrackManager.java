/*
 * Sends ad tracking events to the settings' trackUrl. track serialises and logs the event on the
 * caller's thread and reads the URL at that moment. The POST then runs on the instance's single
 * worker thread, so events go out one at a time in call order. A failed send is only logged, with
 * the event's name, and is not retried.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Posts each tracked event as JSON to the settings' trackUrl, in order, off the main thread. */
public final class TrackManager {
  private static final TrackManager INSTANCE = new TrackManager();
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public static TrackManager getInstance() {
    return INSTANCE;
  }

  public void track(TrackEvent event) {
    String body = event.toJson().toString();
    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "track " + body);
    // The URL is read on every call, so a changed setting applies to the next event; with no URL
    // the event is logged but not sent.
    String url = SettingsManager.INSTANCE.getSettings().trackUrl;
    if (TextUtils.isEmpty(url)) {
      return;
    }
    executor.execute(() -> {
      try {
        post(url, body);
      } catch (IOException e) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackManager] " + event.name + " Failed: " + e);
      }
    });
  }

  private static void post(String url, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      // Any status outside 200–299 counts as a failure: 204 gives 2 and passes, while 302 gives 3
      // and throws.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code);
      }
    } finally {
      connection.disconnect();
    }
  }
}
