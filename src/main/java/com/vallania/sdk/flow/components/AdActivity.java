/*
 * Shows one full-screen video ad per launch. newIntent parks the flow in a static map under a
 * random id carried in the Intent, and onCreate takes the flow back out, sets the orientation and
 * builds the video screen. showVideo wires the views into a FullscreenVideoContainer, builds its
 * config from the ad response, then creates the VideoPlayPresenter that plays the video and owns
 * the rest of the run. Back presses and destruction go to that presenter.
 */
package com.vallania.sdk.flow.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.video.FullscreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainerPresenter;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.AdFlowContext;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad Activity: shows a full-screen video ad (then its end card) in rootLayout. The host starts
 * it with {@link #newIntent} and hears the ad's events through the flow's callback.
 */
public final class AdActivity extends Activity {
  public static final String EXTRA_FLOW_ID = "vallania_flow_id";
  /**
   * Flows waiting for their Activity, keyed by the id that newIntent puts in the Intent in place
   * of the flow itself.
   */
  private static final Map<String, AdFlowContext> FLOWS = new ConcurrentHashMap<>();

  public FrameLayout rootLayout;
  public FullscreenVideoContainer videoContainer;
  public VideoPlayPresenter playPresenter;

  /** The Intent that shows flow's ad. */
  public static Intent newIntent(Context context, AdFlowContext flow) {
    String id = UUID.randomUUID().toString();
    FLOWS.put(id, flow);
    return new Intent(context, AdActivity.class).putExtra(EXTRA_FLOW_ID, id);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootLayout = new FrameLayout(this);
    setContentView(rootLayout);
    String id = getIntent().getStringExtra(EXTRA_FLOW_ID);
    // remove, not get: each id serves one onCreate, so a recreated Activity with the same Intent,
    // or a missing id, finds no flow and finishes.
    AdFlowContext flow = id == null ? null : FLOWS.remove(id);
    if (flow == null) {
      finish();
      return;
    }
    // Code 2 means landscape; every other value gives portrait, both turned by the sensor.
    setRequestedOrientation(flow.adResponse.getOrt() == 2
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    showVideo(flow);
  }

  /** The video screen: its views, its config, the template before the presenter, the CTA card. */
  void showVideo(AdFlowContext flow) {
    FullscreenVideoContainer c = new FullscreenVideoContainer(this);
    View adView = getLayoutInflater().inflate(R.layout.vallania_fullscreen_video, rootLayout, false);
    rootLayout.addView(adView);
    c.adView = adView;
    c.contentView = adView;
    c.videoLayout = adView.findViewById(R.id.video_layout);
    c.templateLayout = adView.findViewById(R.id.template_layout);
    c.overlayContainer = adView.findViewById(R.id.overlay_container);
    c.titleView = adView.findViewById(R.id.title);
    c.descriptionView = adView.findViewById(R.id.description);
    c.choiceButton = adView.findViewById(R.id.choice_button);
    c.rewardTimerView = adView.findViewById(R.id.reward_timer);
    c.progressBar = adView.findViewById(R.id.progress_bar);
    c.volumeLayout = adView.findViewById(R.id.volume_layout);
    c.volumeButton = adView.findViewById(R.id.volume_button);
    c.closeButton = adView.findViewById(R.id.ad_close);
    if (!flow.adResponse.isRewardAdType()) {
      c.rewardTimerView.setVisibility(View.GONE);
    }
    // The config must exist before the overlay is inflated and the CTA card is assembled from it;
    // ctaConfig stays null when the response has no JSON body.
    c.initConfig = initConfig(flow.adResponse);
    c.inflateTemplateOverlay(c.initConfig, c.overlayContainer);
    // Created only after every container view is looked up; the container then shares its
    // ApiInvoker and gets its tap presenter before start() begins the download.
    playPresenter = new VideoPlayPresenter(flow, c, this);
    c.apiInvoker = playPresenter.apiInvoker;
    c.bindPresenter(new VideoContainerPresenter(playPresenter));
    c.assembleCtaAreaInfo(adView, c.initConfig.ctaConfig);
    videoContainer = c;
    playPresenter.start();
  }

  static FullscreenContainerInitConfig initConfig(AdResponse ad) {
    FullscreenContainerInitConfig config = new FullscreenContainerInitConfig();
    config.templateData = ad.getTemplateData();
    config.orientation = ad.getOrt();
    JSONObject body = ad.getJsonBody();
    if (body != null) {
      FullscreenContainerInitConfig.CtaConfig cta = new FullscreenContainerInitConfig.CtaConfig();
      cta.title = body.optString("title");
      cta.description = body.optString("description");
      cta.buttonText = body.optString("cta_text");
      cta.iconUrl = body.optString("icon_url");
      cta.imageUrl = body.optString("image_url");
      config.ctaConfig = cta;
    }
    return config;
  }

  @Override
  public void onBackPressed() {
    // The system default runs only when showVideo never built a presenter.
    if (playPresenter != null) {
      playPresenter.onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    if (playPresenter != null) {
      // closeAd does nothing once the run is closed, so a finish the presenter caused reports only
      // one close; destroy then frees the player, the screen and any end card.
      playPresenter.closeAd("activity_destroy");
      playPresenter.destroy();
    }
    super.onDestroy();
  }
}
