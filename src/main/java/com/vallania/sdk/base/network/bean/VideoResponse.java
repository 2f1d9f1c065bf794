package com.vallania.sdk.base.network.bean;

import org.json.JSONObject;

/** The ad's video: the media file, where a click on it goes, and its companion (end-card art). */
public final class VideoResponse {
  private final String mediaUrl;
  private final String clickThroughUrl;
  private final Companion companion;

  /**
   * Absent fields read as empty strings, while an absent companion object gives null.
   */
  public VideoResponse(JSONObject json) {
    mediaUrl = json.optString("media_url");
    clickThroughUrl = json.optString("click_through_url");
    JSONObject c = json.optJSONObject("companion");
    companion = c == null ? null : new Companion(c.optString("static_resource"), c.optString("html_resource"));
  }

  public String getMediaUrl() {
    return mediaUrl;
  }

  public String getClickThroughUrl() {
    return clickThroughUrl;
  }

  public Companion getCompanion() {
    return companion;
  }
}
