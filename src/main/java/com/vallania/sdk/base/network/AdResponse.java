package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.base.network.bean.VideoResponse;

import org.json.JSONObject;

/**
 * One ad as the ad server answers it (JSON): its type and orientation, where a click goes, the
 * video, the native text ("json_body"), the video template, the end card and the disclaimer.
 */
public final class AdResponse {
  public static final String TYPE_INTERSTITIAL_VIDEO = "interstitial_video";
  public static final String TYPE_REWARDED_VIDEO = "rewarded_video";

  private final JSONObject json;
  private final VideoResponse videoResponse;
  private final TemplateData templateData;
  private final Disclaimer disclaimer;

  /**
   * Nested parts are parsed once here, and an absent video, template or disclaimer object gives
   * null.
   */
  public AdResponse(JSONObject json) {
    this.json = json;
    JSONObject video = json.optJSONObject("video");
    videoResponse = video == null ? null : new VideoResponse(video);
    JSONObject template = json.optJSONObject("template");
    templateData = template == null ? null : new TemplateData(template);
    JSONObject d = json.optJSONObject("disclaimer");
    // An absent title or text reads as an empty string, not null.
    disclaimer = d == null ? null : new Disclaimer(d.optString("title"), d.optString("text"));
  }

  public String getId() {
    // optString returns an empty string when a key is absent, so the string getters never return
    // null.
    return json.optString("id");
  }

  /** 1 portrait, 2 landscape. */
  public int getOrt() {
    // An absent or non-numeric value falls back to 1, portrait.
    return json.optInt("ort", 1);
  }

  public boolean isInterstitialVideoType() {
    // Exact, case-sensitive match, so both type checks are false for an absent or unknown ad_type.
    return TYPE_INTERSTITIAL_VIDEO.equals(json.optString("ad_type"));
  }

  public boolean isRewardAdType() {
    return TYPE_REWARDED_VIDEO.equals(json.optString("ad_type"));
  }

  public String getFinalUrl() {
    return json.optString("final_url");
  }

  public String getDefaultUrl() {
    return json.optString("default_url");
  }

  public String getBundle() {
    return json.optString("bundle");
  }

  public String getLandingPageUrl() {
    return json.optString("landing_page_url");
  }

  public String getClickNativeSequence() {
    return json.optString("click_native_sequence");
  }

  public String getClickSpecialSequence() {
    return json.optString("click_special_sequence");
  }

  /** The native text: title, description, cta_text, icon_url, image_url; null when absent. */
  public JSONObject getJsonBody() {
    // Unlike the string getters, this can return null.
    return json.optJSONObject("json_body");
  }

  public VideoResponse getVideoResponse() {
    return videoResponse;
  }

  public TemplateData getTemplateData() {
    return templateData;
  }

  public Disclaimer getDisclaimer() {
    return disclaimer;
  }

  /** 1 or 2: the end card shown after the video; 0: none. */
  public int getEndCardType() {
    // An absent value gives 0, no end card.
    return json.optInt("end_card_type");
  }
}
