package com.vallania.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.context.AdFlowContext;
import com.vallania.stubs.AdMediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The ad SDK's side for the tests: media and tracking server, 15 s videos, ads, the clock. */
public abstract class VallaniaTestBase {
  protected AdMediaServer server;
  /** The host's callbacks, as "event" or "event data". */
  protected final List<String> callbacks = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = new AdMediaServer();
    server.putFile("/media/video.mp4", "video".getBytes());
    // A real 8 × 8 PNG, so image loading has something decodable.
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    server.putFile("/media/image.png", png.toByteArray());
    // Tracking events go to this server, where tracked and trackedEvent read them.
    SdkSettings.Holder.INSTANCE.trackUrl = server.url("/track");
    // Every source reports 15 000 ms, so play(16_000) runs past the video's end.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15_000, 0));
  }

  @After
  public void stopServer() {
    server.close();
    // The settings are a process-wide singleton. Fields that tests change are reset so they do not
    // leak into the next test.
    SdkSettings settings = SdkSettings.Holder.INSTANCE;
    settings.trackUrl = null;
    settings.rewardTips = null;
    settings.disclaimerSwitch = 0;
  }

  /** An ad with a body, a 1201 template, no end card; tests change what they need. */
  protected JSONObject ad(String type) throws Exception {
    return new JSONObject().put("id", "ad-1").put("ad_type", type).put("ort", 1)
            .put("bundle", "com.example.game").put("final_url", server.url("/landing"))
            .put("video", new JSONObject().put("media_url", server.url("/media/video.mp4"))
                    .put("click_through_url", server.url("/video-click")))
            .put("disclaimer", new JSONObject().put("title", "Disclosure").put("text", "Offers vary."))
            .put("json_body", new JSONObject().put("title", "Game").put("description", "Play now")
                    .put("cta_text", "Install").put("icon_url", server.url("/media/image.png")))
            .put("template", new JSONObject().put("ad_template_id", 1201).put("price", "5").put("original_price", "8"));
  }

  protected AdFlowContext flow(JSONObject ad) {
    // A null data gives just the event name, e.g. "adShow". Otherwise it gives "adClose error".
    return new AdFlowContext(new AdResponse(ad), (event, data) -> callbacks.add(data == null ? event : event + " " + data));
  }

  /** The ad Activity started for ad, once its video is ready. */
  protected AdActivity show(JSONObject ad) {
    AdActivity activity = Robolectric.buildActivity(AdActivity.class,
            AdActivity.newIntent(RuntimeEnvironment.getApplication(), flow(ad))).setup().get();
    // Also stops on finishing, because a failed download closes without adShow.
    await(() -> callbacks.contains("adShow") || activity.isFinishing());
    return activity;
  }

  /** Moves the video's clock on by ms, in the player's steps. */
  protected static void play(long ms) {
    // Advances in 250 ms steps and rounds up: play(1000) takes 4 steps, and play(100) still moves
    // 250 ms.
    for (long t = 0; t < ms; t += 250) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
  }

  /** Runs the main looper until done (downloads land from other threads), 5 s at most. */
  protected static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 5000;
    // Sleeping for real between idles lets download threads post their results.
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** The names of the events tracked so far, once at least the last one expected came. */
  protected List<String> tracked(String last) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    List<String> names = new ArrayList<>();
    // Rereads all events each pass. Returns what it has after 5 s even if last never came.
    while (!names.contains(last) && System.currentTimeMillis() < end) {
      names.clear();
      for (String event : server.awaitEvents(0, 0)) {
        names.add(new JSONObject(event).getString("event"));
      }
      Thread.sleep(20);
    }
    return names;
  }

  /** The tracked event named name (JSON). */
  protected JSONObject trackedEvent(String name) throws Exception {
    tracked(name);
    for (String event : server.events()) {
      JSONObject json = new JSONObject(event);
      if (name.equals(json.getString("event"))) {
        return json;
      }
    }
    // Reached when the event did not arrive within tracked's 5 s.
    return null;
  }
}
