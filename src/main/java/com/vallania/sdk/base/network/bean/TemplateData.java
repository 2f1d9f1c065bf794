/*
 * Reads each template field from the JSON at every call. Under org.json, an absent string key
 * gives "" and an absent number gives 0.
 */
package com.vallania.sdk.base.network.bean;

import org.json.JSONObject;

/** The video's template overlay (ids 1201 to 1203): product, price, call to action, accessory. */
public final class TemplateData {
  private final JSONObject json;

  public TemplateData(JSONObject json) {
    this.json = json;
  }

  public int getAdTemplateId() {
    return json.optInt("ad_template_id");
  }

  public String getTitle() {
    return json.optString("title");
  }

  public String getCurrency() {
    return json.optString("currency");
  }

  public String getPrice() {
    return json.optString("price");
  }

  public String getOriginalPrice() {
    return json.optString("original_price");
  }

  public String getSoldCountDisplay() {
    return json.optString("sold_count_display");
  }

  public String getCtaText() {
    return json.optString("cta_text");
  }

  public String getImageUrl() {
    return json.optString("image_url");
  }

  /** 0 none, 1 pulse, 2 shake. */
  public int getButtonAnimationType() {
    // The codes match the types ButtonAnimator.start handles; an absent key gives 0, which
    // animates nothing.
    return json.optInt("button_animation_type");
  }

  /** 1 viewer count, 2 coupon. */
  public int getAccessoryType() {
    return json.optInt("accessory_type");
  }

  public String getCouponCode() {
    return json.optString("coupon_code");
  }

  /**
   * 0 when the key is absent.
   */
  public int getCouponDiscount() {
    return json.optInt("coupon_discount");
  }

  public String getWatchingAdText() {
    return json.optString("watching_ad_text");
  }
}
