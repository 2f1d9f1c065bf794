package com.vallania.sdk.base.common.setting;

/** Hands out the SDK's settings ({@link SdkSettings.Holder#INSTANCE}). */
public final class SettingsManager {
  public static final SettingsManager INSTANCE = new SettingsManager();

  public SdkSettings getSettings() {
    // Always the same shared instance, so a change to it is seen everywhere.
    return SdkSettings.Holder.INSTANCE;
  }
}
