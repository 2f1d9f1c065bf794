package com.vallania.sdk.base.common;

/** Builds log lines from a prefix and a failure. */
public final class LogMessages {
  private LogMessages() {
  }

  public static String concat(String prefix, Object detail) {
    // String concatenation prints a null prefix or detail as "null".
    return prefix + detail;
  }
}
