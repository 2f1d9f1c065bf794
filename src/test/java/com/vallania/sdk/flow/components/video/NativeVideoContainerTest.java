/*
 * Shows a native_video ad inside a host app's own layout through NativeVideoAd.show. The
 * NativeVideoContainer's adView, containerLayout, volumeButton and clickableViews are filled in by
 * hand before the call. The test then checks the clicks, the mute toggle and its icon, and that
 * destroy releases the player, stops further clicks and clears the views.
 */
package com.vallania.sdk.flow.components.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.VallaniaTestBase;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.flow.components.NativeVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoContainerTest extends VallaniaTestBase {

  @Test
  public void nativeVideoInHostLayoutClicksAndMutes() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout layout = new FrameLayout(host);
    host.setContentView(layout);
    NativeVideoContainer container = new NativeVideoContainer();
    container.adView = layout;
    container.containerLayout = new FrameLayout(host);
    container.volumeButton = new ImageView(host);
    TextView title = new TextView(host);
    layout.addView(container.containerLayout);
    layout.addView(title);
    layout.addView(container.volumeButton);
    container.clickableViews = new ArrayList<>(List.of(title));
    // show ties the flow to the views supplied by the host and returns the presenter that drives
    // playback.
    VideoPlayPresenter presenter = NativeVideoAd.show(flow(ad("native_video")), container);
    await(() -> callbacks.contains("adShow"));
    assertEquals(host, container.getActivity());
    // Playback starts unmuted, so the volume button shows the volume_up icon.
    assertEquals(R.mipmap.vallania_ic_volume_up, shadowOf(container.volumeButton.getBackground()).getCreatedFromResId());

    title.performClick();
    container.containerLayout.performClick();
    // The listed title and the video layout both report adClick, and a click opens the landing
    // URL.
    assertEquals(List.of("adShow", "adClick", "adClick"), callbacks);
    assertEquals(server.url("/landing"), shadowOf(host).getNextStartedActivity().getDataString());

    container.volumeButton.performClick();
    assertTrue(presenter.muted);
    assertEquals(R.mipmap.vallania_ic_volume_off, shadowOf(container.volumeButton.getBackground()).getCreatedFromResId());

    IVideoPlayer player = presenter.videoView.videoPlayer;
    // After destroy the player has stopped and is released, a later title click adds no callback
    // (the count stays at 3), the container is empty and the volume icon is cleared.
    container.destroy();
    assertFalse(player.isPlaying());
    assertNull(presenter.videoView.videoPlayer);
    title.performClick();
    assertEquals(3, callbacks.size());
    assertEquals(0, container.containerLayout.getChildCount());
    assertNull(container.volumeButton.getBackground());
  }
}
