package com.milalor.mobile.sdk;

/**
 * STAND-IN for the SDK's off-screen GL renderer (on GlUtil, TextureProgram, Mesh and Sprite),
 * which is not rebuilt: there is no GL here. It reports what a device without GL would: code -1
 * and no vendor, version or renderer.
 */
public final class WatermarkRenderer {
    public final int code = -1;
    public final String vendor = null;
    public final String version = null;
    public final String renderer = null;

    /** The real one frees its GL context; the stand-in holds none. */
    public static void release() {
    }
}
