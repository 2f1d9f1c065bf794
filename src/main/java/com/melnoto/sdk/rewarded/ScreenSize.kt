package com.melnoto.sdk.rewarded

/** The display size, in pixels, that the VAST media is chosen for. */
class ScreenSize(val width: Int, val height: Int)
