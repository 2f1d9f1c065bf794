package com.vallania.sdk.flow.components.video.template;

import java.math.BigDecimal;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared by the template layers. */
public final class TemplateUtils {
  /** Viewers shown by the 1202 template; it grows with each one shown. */
  public static final AtomicInteger watchingCount = new AtomicInteger(1000);
  /**
   * Shared by all layers and created without a seed.
   */
  public static final Random random = new Random();

  private TemplateUtils() {
  }

  /** originalPrice - price as written (e.g. "10.00"); empty unless both are numbers and it is positive. */
  public static String getSavePrice(String price, String originalPrice) {
    try {
      // For example, price "7.50" and original "10.00" give "2.50". BigDecimal keeps the exact
      // decimal digits.
      BigDecimal save = new BigDecimal(originalPrice.trim()).subtract(new BigDecimal(price.trim()));
      // A zero or negative saving gives an empty string.
      return save.signum() > 0 ? save.toPlainString() : "";
    } catch (RuntimeException e) {
      // A null or non-numeric value (NullPointerException or NumberFormatException) gives an empty
      // string.
      return "";
    }
  }
}
