/*
 * Checks the end cards that follow the video: EndCardNativeContainer and EndCardNativeContainer2
 * rendered from an AdResponse. Some tests run the full AdActivity flow, and others render straight
 * into a bare AdActivity's rootLayout. The full-flow test plays past the 15 s media length set by
 * the base class, then checks the card's text, its server-loaded images, the delayed close button,
 * the CTA click and the close. The other tests cover a missing json_body, an HTML companion, the
 * disclaimer controlled by SdkSettings.disclaimerSwitch, and a null response.
 */
package com.vallania.sdk.flow.components.endcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.VallaniaTestBase;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.AdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndCardNativeContainerTest extends VallaniaTestBase {

  @Test
  public void videoEndsOnEndCardWithClickAndClose() throws Exception {
    // With end_card_type 1, the flow moves on to the native card after the video instead of
    // closing. The companion's static_resource supplies the card's large image.
    JSONObject ad = ad("rewarded_video").put("end_card_type", 1);
    ad.getJSONObject("video").put("companion", new JSONObject().put("static_resource", server.url("/media/image.png")));
    AdActivity activity = show(ad);
    // Playing 16 s covers the 15 s video, so the reward is reported before the card is checked.
    play(16_000);
    View card = activity.rootLayout;
    assertEquals(List.of("adShow", "adRewarded"), callbacks);
    assertEquals("Game", text(card, R.id.title));
    assertEquals("Play now", text(card, R.id.description));
    assertEquals("Install", text(card, R.id.cta_button));
    ImageView icon = card.findViewById(R.id.ed_bottom_icon_image);
    ImageView image = card.findViewById(R.id.endcard_container_img);
    // The icon and the image download on other threads, so the looper runs until both drawables
    // have been set.
    await(() -> icon.getDrawable() != null && image.getDrawable() != null);
    assertNotNull(icon.getDrawable());
    assertNotNull(image.getDrawable());
    View close = card.findViewById(R.id.ad_close);
    // The close button starts hidden when the card appears and becomes visible after 3 more
    // seconds of clock.
    assertEquals(View.GONE, close.getVisibility());
    play(3000);
    assertEquals(View.VISIBLE, close.getVisibility());

    card.findViewById(R.id.ctaView).performClick();
    // The CTA opens the ad's final_url, the /landing path, as the data of the next started
    // activity.
    assertEquals(server.url("/landing"), shadowOf(activity).getNextStartedActivity().getDataString());
    close.performClick();

    // The close is reported as "adClose endcard_close" because the base's callback joins the event
    // and its data with a space.
    assertEquals(List.of("adShow", "adRewarded", "adClick", "adClose endcard_close"), callbacks);
    assertTrue(activity.isFinishing());
    // The tracked endcard_click event records which part of the card was clicked.
    assertEquals("endcard_cta_click", trackedEvent("endcard_click").getString("click_position"));
  }

  @Test
  public void withoutJsonBodyCardsKeepOrDefaultTheirText() throws Exception {
    JSONObject ad = ad("interstitial_video");
    ad.remove("json_body");
    // This activity has no ad intent and serves only as a host whose rootLayout the cards render
    // into.
    AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();

    new EndCardNativeContainer(activity).render(new AdResponse(ad));
    // Without json_body there is no icon URL, so the icon is hidden. The first card keeps its
    // layout text "Install", while the second card falls back to "View More".
    assertEquals(View.GONE, activity.rootLayout.findViewById(R.id.ed_bottom_icon_image).getVisibility());
    assertEquals("Install", text(activity.rootLayout, R.id.cta_button));

    new EndCardNativeContainer2(activity).render(new AdResponse(ad));
    assertEquals("View More", text(activity.rootLayout, R.id.cta_button));

    // An empty static_resource leaves the card showing its bundled endcard_img mipmap.
    new EndCardNativeContainer(activity).render(new AdResponse(ad("interstitial_video")
            .put("video", new JSONObject().put("companion", new JSONObject().put("static_resource", "")))));
    ImageView image = activity.rootLayout.findViewById(R.id.endcard_container_img);
    assertEquals(R.mipmap.endcard_img, shadowOf(image.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void htmlCompanionIsDrawnOverTheCard() throws Exception {
    // An html_resource companion is drawn as a WebView inside templateOverlay, and the card view
    // and container image are hidden.
    JSONObject ad = ad("interstitial_video")
            .put("video", new JSONObject().put("companion", new JSONObject().put("html_resource", "<a href='x'>Go</a>")));
    AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();

    EndCardNativeContainer card = new EndCardNativeContainer(activity);
    card.render(new AdResponse(ad));
    assertNotNull(card.template);
    assertTrue(card.templateOverlay.getChildAt(0) instanceof WebView);
    assertEquals(View.GONE, activity.rootLayout.findViewById(R.id.card_view).getVisibility());
    assertEquals(View.GONE, card.containerImage.getVisibility());
    // destroy sets template to null and removes the WebView from the overlay.
    card.destroy();
    assertNull(card.template);
    assertEquals(0, card.templateOverlay.getChildCount());

    EndCardNativeContainer2 card2 = new EndCardNativeContainer2(activity);
    card2.render(new AdResponse(ad));
    assertNotNull(card2.template);
    // The second card still fills the title from json_body while the HTML template is shown.
    assertEquals("Game", text(activity.rootLayout, R.id.title));
  }

  @Test
  public void disclaimerFollowsItsSwitchAdTypeAndOrientation() throws Exception {
    AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
    EndCardNativeContainer card = new EndCardNativeContainer(activity);
    card.render(new AdResponse(ad("rewarded_video")));
    // With disclaimerSwitch at 0, the value stopServer resets it to, the menu stays hidden.
    assertEquals(View.GONE, activity.rootLayout.findViewById(R.id.disclaimerMenu).getVisibility());

    SdkSettings.Holder.INSTANCE.disclaimerSwitch = 1;
    // Even with the switch on, a native_video ad gets no disclaimer.
    card.render(new AdResponse(ad("native_video")));
    assertEquals(View.GONE, activity.rootLayout.findViewById(R.id.disclaimerMenu).getVisibility());

    card.render(new AdResponse(ad("rewarded_video")));
    View menu = activity.rootLayout.findViewById(R.id.disclaimerMenu);
    TextView line = activity.rootLayout.findViewById(R.id.disclaimerLayout);
    assertEquals(View.VISIBLE, menu.getVisibility());
    assertEquals("Disclosure", line.getText().toString());
    // In portrait (ort 1) the disclaimer line is grey, and with ort 2 it turns white.
    assertEquals(Color.parseColor("#8C8C8C"), line.getCurrentTextColor());
    // Each click on the menu toggles the popup, so two clicks leave it closed.
    menu.performClick();
    assertTrue(card.disclaimerPopup.isShowing());
    menu.performClick();
    assertTrue(!card.disclaimerPopup.isShowing());

    card.render(new AdResponse(ad("interstitial_video").put("ort", 2)));
    line = activity.rootLayout.findViewById(R.id.disclaimerLayout);
    assertEquals(Color.WHITE, line.getCurrentTextColor());
  }

  @Test
  public void renderWithoutResponseFails() {
    AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
    // Rendering a null response must throw, and any Exception type passes.
    assertThrows(Exception.class, () -> new EndCardNativeContainer(activity).render(null));
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }
}
