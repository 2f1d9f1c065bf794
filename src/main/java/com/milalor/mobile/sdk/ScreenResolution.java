package com.milalor.mobile.sdk;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * A screen resolution at a time: the real screen size (x, y), the app's size (width, height),
 * the dots per inch and the density.
 */
public final class ScreenResolution extends SensorValue {
    /**
     * -1 means the value isn't known.
     */
    public int x = -1, y = -1;
    public int width = -1, height = -1;
    public float xdpi = -1.0f, ydpi = -1.0f;
    public float density = -1.0f;
    public int densityDpi = -1;

    public ScreenResolution() {
    }

    public ScreenResolution(long ts, int x, int y, int width, int height, float xdpi, float ydpi) {
        this.time = ts;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.xdpi = xdpi;
        this.ydpi = ydpi;
        // density and densityDpi come from the system's display metrics, not from the arguments or
        // an Activity.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        this.density = metrics.density;
        this.densityDpi = metrics.densityDpi;
    }

    /** A copy of other; a null other gives a resolution with every field unknown (-1). */
    public ScreenResolution(ScreenResolution other) {
        // Takes a snapshot, so later changes to other don't reach the copy.
        if (other != null) other.copyInto(this);
    }

    @Override
    public final void copyInto(SensorValue target) {
        // A target of any other type is left unchanged.
        if (!(target instanceof ScreenResolution)) return;
        ScreenResolution o = (ScreenResolution) target;
        o.time = time;
        o.x = x;
        o.y = y;
        o.width = width;
        o.height = height;
        o.xdpi = xdpi;
        o.ydpi = ydpi;
        o.density = density;
        o.densityDpi = densityDpi;
    }

    @Override
    public final SensorValue copy() {
        return new ScreenResolution(this);
    }

    @Override
    public final Double[] toDoubleArray() {
        // density and densityDpi are left out. The order is time, x, y, width, height, xdpi, ydpi.
        return new Double[]{(double) time, (double) x, (double) y, (double) width, (double) height, (double) xdpi, (double) ydpi};
    }

    /** The same screen: every field but the time matches. */
    @Override
    public final boolean isCompatibleWith(SensorValue other) {
        if (!(other instanceof ScreenResolution)) return false;
        ScreenResolution o = (ScreenResolution) other;
        // Time, density and densityDpi are ignored. The floats compare exactly, so 160.0 and
        // 160.00001 differ.
        return x == o.x && y == o.y && width == o.width && height == o.height && xdpi == o.xdpi && ydpi == o.ydpi;
    }

    @Override
    public final String toString() {
        return "[" + time + ", " + x + "x" + y + ", " + width + "x" + height + ", " + xdpi + ", " + ydpi + "]";
    }
}
