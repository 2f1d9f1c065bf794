package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.network.bean.TemplateData;

/** What a full-screen video screen is built from: template overlay, orientation and CTA card. */
public final class FullscreenContainerInitConfig {
  public TemplateData templateData;
  /** 1 portrait, 2 landscape. */
  public int orientation;
  /**
   * Null when the ad response has no JSON body; AdActivity.initConfig fills it only from that
   * body.
   */
  public CtaConfig ctaConfig;

  /** The call-to-action card under the video. */
  public static final class CtaConfig {
    public String title;
    public String description;
    public String buttonText;
    public String iconUrl;
    public String imageUrl;
  }
}
