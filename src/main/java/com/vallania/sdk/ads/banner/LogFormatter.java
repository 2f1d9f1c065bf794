package com.vallania.sdk.ads.banner;

import com.vallania.sdk.base.common.LogMessages;

/** The same log line as {@link LogMessages#concat}, under the name the end cards and templates use. */
public final class LogFormatter {
  private LogFormatter() {
  }

  /**
   * Delegates, so both names always build the same line.
   */
  public static String format(String prefix, Object detail) {
    return LogMessages.concat(prefix, detail);
  }
}
