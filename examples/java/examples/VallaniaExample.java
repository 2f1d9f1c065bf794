/*
 * Runs the ad SDK's full-screen and native video flows under Robolectric against a local
 * AdMediaServer that serves the media files and records the tracking posts. run first registers
 * the files and points the SDK's settings at the server. For each scenario, it then builds an
 * AdResponse with ad, launches AdActivity through show, advances playback with play, clicks views
 * and prints what is shown, opened and tracked. play moves the main looper's clock in 250 ms
 * steps, so video time is simulated rather than waited out. eventsPrinted is the state shared
 * between scenarios, and it lets tracked print only the events that arrived since its previous
 * call.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.NativeVideoAd;
import com.vallania.sdk.flow.components.video.FullscreenVideoContainer;
import com.vallania.sdk.flow.components.video.NativeVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.AdFlowContext;
import com.vallania.stubs.AdMediaServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The video and end-card screens from their start, the ad Activity: plays the ad SDK's part (an ad
 * response, the media host and tracking server on loopback, the device's video decoder) and prints
 * the host's callbacks, the tracked events and the views shown. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class VallaniaExample {
  /**
   * Created at the start of run and closed in its finally block; ad and tracked both read it, so
   * they only work while run is going.
   */
  private AdMediaServer server;
  /**
   * The number of server events already printed; tracked sets it to the current total, so it only
   * grows.
   */
  private int eventsPrinted;

  @Test
  public void run() throws Exception {
    server = new AdMediaServer();
    server.putFile("/media/video.mp4", "placeholder video".getBytes());
    server.putFile("/media/icon.png", png(Color.BLUE));
    server.putFile("/media/image.png", png(Color.rgb(255, 152, 0)));
    // Sends the SDK's tracking posts to the server's /track path, where tracked reads them back.
    SdkSettings.Holder.INSTANCE.trackUrl = server.url("/track");
    // The device's decoder: every video file plays for 15 seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15_000, 0));
    try {
      System.out.println("== Rewarded video, template 1202, closed before the end ==");
      // Arguments are ad type, template id, orientation, end card type and whether a json_body is
      // included: here template 1202, orientation 1, no end card, with a body.
      AdActivity activity = show(ad("rewarded_video", 1202, 1, 0, true));
      FullscreenVideoContainer screen = activity.videoContainer;
      System.out.println("  template: " + screen.template.getClass().getSimpleName());
      // Three seconds of playback are 12 looper steps of 250 ms.
      play(3);
      System.out.println("  progress " + screen.progressBar.getProgress() + "%, timer: " + screen.rewardTimerView.getText());
      shown(activity.rootLayout);
      System.out.println("  video clicked");
      screen.templateLayout.performClick();
      opened(activity);
      screen.volumeLayout.performClick();
      System.out.println("  mute clicked: muted " + activity.playPresenter.muted + ", icon " + icon(screen.volumeButton));
      System.out.println("  back pressed");
      // The first back press opens the exit dialog instead of finishing; its continue button
      // dismisses the dialog and playback goes on.
      activity.onBackPressed();
      Dialog dialog = ShadowDialog.getLatestDialog();
      System.out.println("  exit dialog: " + ((TextView) dialog.findViewById(com.vallania.sdk.R.id.dialog_message)).getText()
              + " [" + ((TextView) dialog.findViewById(com.vallania.sdk.R.id.dialog_continue_watch)).getText() + "] [Close]");
      dialog.findViewById(com.vallania.sdk.R.id.dialog_continue_watch).performClick();
      System.out.println("  continue: dialog showing " + dialog.isShowing() + ", video playing " + activity.playPresenter.videoView.videoPlayer.isPlaying());
      play(2);
      activity.onBackPressed();
      // The second back press shows a new dialog, so the latest dialog is fetched again before its
      // confirm-close button is clicked.
      ShadowDialog.getLatestDialog().findViewById(com.vallania.sdk.R.id.dialog_confirm_close).performClick();
      System.out.println("  close: activity finishing " + activity.isFinishing());
      tracked();

      // Each row is {template id, orientation}: 1201 and 1203 with orientation 1, then 1202 with
      // orientation 2; each ad is closed at once through closeButton.
      for (int[] t : new int[][] {{1201, 1}, {1203, 1}, {1202, 2}}) {
        System.out.println("== Template " + t[0] + ", orientation " + t[1] + " ==");
        AdActivity a = show(ad("interstitial_video", t[0], t[1], 0, true));
        System.out.println("  template: " + a.videoContainer.template.getClass().getSimpleName());
        shown(a.videoContainer.overlayContainer);
        a.videoContainer.closeButton.performClick();
        tracked();
      }

      System.out.println("== Rewarded video to the end, end card 1, a click and a close ==");
      AdActivity card1 = show(ad("rewarded_video", 1201, 1, 1, true));
      // Sixteen seconds is one past the 15-second duration that the media info provider reports,
      // so the video reaches its end and end card 1 is shown.
      play(16);
      shown(card1.rootLayout);
      card1.rootLayout.findViewById(com.vallania.sdk.R.id.ctaView).performClick();
      opened(card1);
      play(3);
      card1.rootLayout.findViewById(com.vallania.sdk.R.id.ad_close).performClick();
      System.out.println("  close: activity finishing " + card1.isFinishing());
      tracked();

      System.out.println("== Interstitial video, closed, end card 2 with disclaimer, a click and a close ==");
      // The setting lives on the SdkSettings singleton and is not reset, so it is still 1 for the
      // native video scenario that follows.
      SdkSettings.Holder.INSTANCE.disclaimerSwitch = 1;
      // body is false, so this ad has no json_body object.
      AdActivity card2 = show(ad("interstitial_video", 1203, 2, 2, false));
      // Four seconds into the 15-second video, so the close comes before the end.
      play(4);
      card2.videoContainer.closeButton.performClick();
      shown(card2.rootLayout);
      card2.rootLayout.findViewById(com.vallania.sdk.R.id.fra_container).performClick();
      opened(card2);
      play(3);
      card2.rootLayout.findViewById(com.vallania.sdk.R.id.ad_close).performClick();
      System.out.println("  close: activity finishing " + card2.isFinishing());
      tracked();

      System.out.println("== Native video in the host's layout, a click and mute ==");
      nativeVideo();
      tracked();
    } finally {
      server.close();
    }
  }

  /**
   * Builds the host's own layout and fills the NativeVideoContainer fields by hand:
   * containerLayout holds the video, adView is the whole layout, and clickableViews holds only the
   * title. NativeVideoAd.show returns the presenter that the mute checks and the final destroy
   * use.
   */
  private void nativeVideo() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout layout = new FrameLayout(host);
    host.setContentView(layout);
    NativeVideoContainer container = new NativeVideoContainer();
    container.containerLayout = new FrameLayout(host);
    TextView title = new TextView(host);
    title.setText("Solitaire Quest");
    container.volumeButton = new ImageView(host);
    layout.addView(container.containerLayout);
    layout.addView(title);
    layout.addView(container.volumeButton);
    container.adView = layout;
    container.clickableViews = new ArrayList<>(List.of(title));
    VideoPlayPresenter presenter = NativeVideoAd.show(flow(ad("native_video", 0, 1, 0, true)), container);
    play(2);
    System.out.println("  title clicked");
    title.performClick();
    opened(host);
    System.out.println("  video clicked");
    container.containerLayout.performClick();
    opened(host);
    // The mute state and icon are printed after each of two clicks, so both states appear.
    container.volumeButton.performClick();
    System.out.println("  mute clicked: muted " + presenter.muted + ", icon " + icon(container.volumeButton));
    container.volumeButton.performClick();
    System.out.println("  mute clicked: muted " + presenter.muted + ", icon " + icon(container.volumeButton));
    presenter.destroy();
  }

  /**
   * Wraps the ad in an AdFlowContext and passes it to AdActivity through the intent. setup takes
   * the Activity through create, start and resume. The wait then gives the player up to 5 seconds
   * to exist, because callers read playPresenter.videoView.videoPlayer right after.
   */
  private AdActivity show(AdResponse ad) {
    AdFlowContext flow = flow(ad);
    Intent intent = AdActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), flow);
    AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    await(() -> activity.playPresenter.videoView.videoPlayer != null);
    return activity;
  }

  private static AdFlowContext flow(AdResponse ad) {
    // Every SDK callback prints its event name, followed by its data unless the data is null.
    return new AdFlowContext(ad, (event, data) -> System.out.println("  callback " + event + (data == null ? "" : " " + data)));
  }

  /**
   * Builds the JSON that AdResponse parses, with every media, landing and image URL on the local
   * server. The id joins type and template, for example "interstitial_video-1203". body false
   * leaves out json_body, and a template of 0 leaves out the template object, as the native ad
   * does.
   */
  private AdResponse ad(String type, int template, int ort, int endCard, boolean body) throws Exception {
    JSONObject json = new JSONObject()
            .put("id", type + "-" + template).put("ad_type", type).put("ort", ort)
            .put("end_card_type", endCard).put("bundle", "com.example.solitaire")
            .put("final_url", server.url("/landing?ad=" + template))
            .put("video", new JSONObject().put("media_url", server.url("/media/video.mp4"))
                    .put("companion", new JSONObject().put("static_resource", server.url("/media/image.png"))))
            .put("disclaimer", new JSONObject().put("title", "Ad disclosure").put("text", "Prices and offers may vary."));
    if (body) {
      json.put("json_body", new JSONObject().put("title", "Solitaire Quest").put("description", "500 new levels")
              .put("cta_text", "Install").put("icon_url", server.url("/media/icon.png")));
    }
    if (template > 0) {
      json.put("template", new JSONObject().put("ad_template_id", template).put("title", "Deck of cards")
              .put("currency", "$").put("price", "9.99").put("original_price", "14.99")
              .put("sold_count_display", "2.1k sold").put("cta_text", "Shop now").put("button_animation_type", 1)
              .put("image_url", server.url("/media/image.png")).put("accessory_type", 2)
              .put("coupon_code", "SAVE30").put("coupon_discount", 30));
    }
    return new AdResponse(json);
  }

  /** Plays seconds of the video (the main looper's clock), and lets downloads land. */
  private static void play(int seconds) throws InterruptedException {
    // seconds * 4 steps of 250 ms each; play(3) is 12 steps, or 3000 ms of looper time. Stepping
    // runs timers that fall inside the span in order.
    for (int i = 0; i < seconds * 4; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
    // A real 200 ms sleep gives background downloads from the server time to finish, and the idle
    // that follows delivers what they posted to the main thread.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls done, running the main looper and sleeping 20 ms between checks, for at most 5 seconds
   * of wall time; an interrupt ends the wait early.
   */
  private static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private static void opened(Activity activity) {
    // getNextStartedActivity hands back the next intent this activity started, so each call
    // reports one start and prints nothing when none happened.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    System.out.println("  opened: " + (intent == null ? "nothing" : intent.getData()));
  }

  /** Prints the visible views that have an id: their text, or "image" when they show one. */
  private static void shown(View root) {
    List<String> views = new ArrayList<>();
    collect(root, views);
    System.out.println("  shown: " + String.join(", ", views));
  }

  /**
   * Walks the tree depth-first. An invisible view returns before its children are visited, so its
   * whole subtree is left out. A visible view without an id, with empty text or with no drawable
   * is not listed, but its children are still visited.
   */
  private static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view.getId() != View.NO_ID) {
      String name = view.getResources().getResourceEntryName(view.getId());
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
        out.add(name + "='" + ((TextView) view).getText() + "'");
      } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
        out.add(name + "=image");
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  private static String icon(ImageView view) {
    // The resource id that Robolectric's shadow records for the background drawable; 0 means the
    // drawable was not created from a resource, and prints as none.
    int res = shadowOf(view.getBackground()).getCreatedFromResId();
    return res == 0 ? "none" : view.getResources().getResourceEntryName(res);
  }

  /** Prints the events the tracking server received since the last call. */
  private void tracked() throws Exception {
    // Waits up to 2 seconds for at least one new event, sleeps 300 ms so later posts can land,
    // then reads the full list again. With eventsPrinted 5 and 8 events stored, indexes 5 to 7 are
    // printed and eventsPrinted becomes 8.
    List<String> events = server.awaitEvents(eventsPrinted + 1, 2000);
    Thread.sleep(300);
    events = server.events();
    List<String> names = new ArrayList<>();
    for (String event : events.subList(eventsPrinted, events.size())) {
      // optString gives an empty name when an event has no event field.
      names.add(new JSONObject(event).optString("event"));
    }
    eventsPrinted = events.size();
    System.out.println("  tracked: " + String.join(", ", names));
  }

  /**
   * A 32 by 32 bitmap filled with one color and encoded as PNG; the quality argument does not
   * apply to the lossless PNG format.
   */
  private static byte[] png(int color) {
    Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }
}
