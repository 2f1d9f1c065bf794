package com.milalor.mobile.sdk.utils;

/** A log sink the app may hand to the settings (MilalorSettings.Builder.overrideLogger). */
public interface IMilalorLog {
}
