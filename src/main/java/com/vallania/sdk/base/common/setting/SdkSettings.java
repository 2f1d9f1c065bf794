package com.vallania.sdk.base.common.setting;

/** The SDK's settings; one instance, held by {@link Holder}. */
public final class SdkSettings {
  /** Reward countdown text; "&" stands for the seconds left. Empty: the screen's own text. */
  public String rewardTips;
  /** Label of the exit dialog's button that resumes the video. */
  public String continueWatchText = "Continue watching";
  /** 1 shows the disclaimer on end cards of interstitial and rewarded video ads. */
  public int disclaimerSwitch;
  /** Where tracked events are posted (JSON); empty: events are only logged. */
  public String trackUrl;

  public static final class Holder {
    /**
     * Created on first use of Holder. Class initialization makes that lazy and thread-safe.
     */
    public static final SdkSettings INSTANCE = new SdkSettings();
  }
}
