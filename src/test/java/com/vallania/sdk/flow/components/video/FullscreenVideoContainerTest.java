/*
 * Checks FullscreenVideoContainer and VideoPlayPresenter in the full AdActivity flow, using the
 * base's 15 s video stepped through in 250 ms ticks. Covered here: the template card, progress and
 * reward countdown; closing early as a skip; the exit dialog; the reward at the video's end; and a
 * failed download. Template choice and the countdown text are tested on containers built directly,
 * with only the fields those methods read filled in by hand.
 */
package com.vallania.sdk.flow.components.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.VallaniaTestBase;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.template.Template1201Layer;
import com.vallania.sdk.flow.components.video.template.Template1202Layer;
import com.vallania.sdk.flow.components.video.template.Template1203Layer;
import com.vallania.sdk.flow.components.video.template.TemplateHorizontalLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoContainerTest extends VallaniaTestBase {

  @Test
  public void rewardedVideoShowsTemplateCardProgressCountdownAndClosesAsSkip() throws Exception {
    AdActivity activity = show(ad("rewarded_video"));
    FullscreenVideoContainer screen = activity.videoContainer;
    assertTrue(screen.template instanceof Template1201Layer);
    // The saving shown is original_price 8 minus price 5, which gives "Save 3".
    assertEquals("Save 3", ((TextView) screen.overlayContainer.findViewById(R.id.zm_ad_save_price)).getText().toString());
    assertEquals("Game", screen.titleView.getText().toString());
    assertEquals(View.VISIBLE, screen.adView.findViewById(R.id.card_view).getVisibility());
    play(3000);
    // After 3 s of a 15 s video, the progress must lie strictly between 0 and 100.
    assertTrue(screen.progressBar.getProgress() > 0 && screen.progressBar.getProgress() < 100);
    assertTrue(screen.rewardTimerView.getText().toString().matches("Watch \\d+S to earn your reward!"));

    screen.closeButton.performClick();

    // Closing before the end reports adSkip instead of adRewarded, and the close carries
    // button_click.
    assertEquals(List.of("adShow", "adSkip", "adClose button_click"), callbacks);
    assertTrue(activity.isFinishing());
    // tracked polls until ad_close arrives, and the earlier events must be in that list too.
    assertTrue(tracked("ad_close").containsAll(List.of("video_start", "video_skip", "ad_finish", "ad_close")));
  }

  @Test
  public void templateIsChosenByIdAndOrientation() throws Exception {
    assertTrue(inflate(1201, 1) instanceof Template1201Layer);
    assertTrue(inflate(1202, 1) instanceof Template1202Layer);
    assertTrue(inflate(1203, 1) instanceof Template1203Layer);
    // In landscape (orientation 2), both 1201 and 1203 use the horizontal layer. An unknown id
    // such as 1301 leaves template null.
    assertTrue(inflate(1201, 2) instanceof TemplateHorizontalLayer);
    assertTrue(inflate(1203, 2) instanceof TemplateHorizontalLayer);
    assertNull(inflate(1301, 1));
  }

  /**
   * Each call uses a fresh activity and container, with its own templateLayout. The config carries
   * only the template id and the orientation, and the template is inflated into a new frame.
   */
  private Object inflate(int id, int orientation) throws Exception {
    AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
    FullscreenVideoContainer screen = new FullscreenVideoContainer(activity);
    screen.templateLayout = new FrameLayout(activity);
    FullscreenContainerInitConfig config = new FullscreenContainerInitConfig();
    config.templateData = new TemplateData(new JSONObject().put("ad_template_id", id));
    config.orientation = orientation;
    screen.inflateTemplateOverlay(config, new FrameLayout(activity));
    return screen.template;
  }

  @Test
  public void rewardCountdownTextShowsNextSecondInColour() {
    AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
    FullscreenVideoContainer screen = new FullscreenVideoContainer(activity);
    screen.rewardTimerView = new TextView(activity);

    // The number shown is the argument plus one, so 4 becomes "Watch 5S to earn your reward!". The
    // blue span runs from index 6 to 8, which covers "5S" after the six characters of "Watch ".
    screen.setRewardLeftTime(4);
    Spanned text = (Spanned) screen.rewardTimerView.getText();
    assertEquals("Watch 5S to earn your reward!", text.toString());
    ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
    assertEquals(Color.BLUE, span.getForegroundColor());
    assertEquals(6, text.getSpanStart(span));
    assertEquals(8, text.getSpanEnd(span));

    // An "&" in rewardTips is replaced with the shown seconds and "S": 9 gives 10, so the text
    // reads "Reward in 10S". When there is no "&", the tip text is shown unchanged.
    SdkSettings.Holder.INSTANCE.rewardTips = "Reward in &";
    screen.setRewardLeftTime(9);
    assertEquals("Reward in 10S", screen.rewardTimerView.getText().toString());

    SdkSettings.Holder.INSTANCE.rewardTips = "Keep watching";
    screen.setRewardLeftTime(9);
    assertEquals("Keep watching", screen.rewardTimerView.getText().toString());
  }

  @Test
  public void exitDialogContinuesThenCloses() throws Exception {
    AdActivity activity = show(ad("rewarded_video"));
    VideoPlayPresenter presenter = activity.playPresenter;
    play(1000);

    // Pressing Back pauses the video and opens an exit dialog whose message begins with "Watch ".
    activity.onBackPressed();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(presenter.videoView.videoPlayer.isPlaying());
    assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().startsWith("Watch "));
    dialog.findViewById(R.id.dialog_continue_watch).performClick();
    assertFalse(dialog.isShowing());
    assertTrue(presenter.videoView.videoPlayer.isPlaying());
    // Continuing closes the dialog, restarts the video and sets the pause type back to Normal.
    assertEquals(PauseType.Normal, presenter.videoView.pauseType);
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_close).performClick();
    // Confirming the close reports a skip and then a close with exit_confirm as its data.
    assertEquals(List.of("adShow", "adSkip", "adClose exit_confirm"), callbacks);
    assertTrue(activity.isFinishing());
    assertTrue(tracked("exit_confirm_close").containsAll(List.of("exit_confirm_continue_watch", "ad_close")));
  }

  @Test
  public void countdownFollowsTheVideoAndRewardComesAtItsEnd() throws Exception {
    AdActivity activity = show(ad("rewarded_video"));
    // 15 s less 12 s leaves 3 s, which the countdown shows as 4 because of the same plus one.
    play(12_000);
    assertEquals("Watch 4S to earn your reward!", activity.videoContainer.rewardTimerView.getText().toString());
    assertEquals(List.of("adShow"), callbacks);
    play(4000);
    // Reaching the end rewards and then closes with video_complete, since this ad has no
    // end_card_type.
    assertEquals(List.of("adShow", "adRewarded", "adClose video_complete"), callbacks);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void videoDownloadFailureReportsAndCloses() throws Exception {
    JSONObject ad = ad("interstitial_video");
    // The server holds no file at this path, so the video download fails and show returns once the
    // activity is finishing.
    ad.getJSONObject("video").put("media_url", server.url("/media/missing.mp4"));
    AdActivity activity = show(ad);
    assertTrue(activity.isFinishing());
    assertEquals("adClose error", callbacks.get(callbacks.size() - 1));
    // The first callback is adShowFailed, with a reason beginning "video download", and the last
    // is "adClose error".
    assertTrue(callbacks.get(0).startsWith("adShowFailed video download"));
  }
}
