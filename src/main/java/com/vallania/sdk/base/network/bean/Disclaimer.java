package com.vallania.sdk.base.network.bean;

/** The ad's disclaimer: a short title and its full text. */
public final class Disclaimer {
  public final String title;
  public final String text;

  /**
   * From AdResponse an absent part is an empty string, not null.
   */
  public Disclaimer(String title, String text) {
    this.title = title;
    this.text = text;
  }
}
