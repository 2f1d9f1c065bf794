package com.vallania.sdk.base.network.bean;

/** The video's companion: an image URL (static resource) or an HTML end card. */
public final class Companion {
  private final String staticResource;
  private final String htmlResource;

  /**
   * From VideoResponse an absent resource arrives as an empty string, not null.
   */
  public Companion(String staticResource, String htmlResource) {
    this.staticResource = staticResource;
    this.htmlResource = htmlResource;
  }

  public String getStaticResource() {
    return staticResource;
  }

  public String getHtmlResource() {
    return htmlResource;
  }
}
