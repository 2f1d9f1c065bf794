/*
 * Taps the template layer of an interstitial video and checks the whole click path: the host gets
 * adClick and final_url is opened. The click_start, click and click_coordinates events are also
 * tracked with their fields.
 */
package com.vallania.sdk.flow.components.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vallania.sdk.VallaniaTestBase;
import com.vallania.sdk.flow.components.AdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoClickHandlerTest extends VallaniaTestBase {

  @Test
  public void videoClickReportsTracksAndOpensTheAd() throws Exception {
    AdActivity activity = show(ad("interstitial_video"));

    activity.videoContainer.templateLayout.performClick();

    assertEquals(List.of("adShow", "adClick"), callbacks);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(server.url("/landing"), opened.getDataString());
    JSONObject start = trackedEvent("click_start");
    assertEquals(server.url("/video-click"), start.getString("click_through_url"));
    assertEquals("com.example.game", start.getString("bundle_id"));
    // At click start the landing page URL is sent as an empty string.
    assertEquals("", start.getString("landing_page_url"));
    JSONObject click = trackedEvent("click");
    assertEquals("template_click", click.getString("click_position"));
    // Both events carry the same click_start_time, which links the click back to its start.
    assertEquals(start.getLong("click_start_time"), click.getLong("click_start_time"));
    assertTrue(trackedEvent("click_coordinates").getBoolean("is_video_click"));
  }
}
