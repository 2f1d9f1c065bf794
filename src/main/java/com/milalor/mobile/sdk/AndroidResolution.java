/*
 * Immutable pair of horizontal and vertical dots-per-inch values, fixed in the constructor and
 * printed by toString.
 */
package com.milalor.mobile.sdk;

public final class AndroidResolution {
   public final float xdpi;
   public final float ydpi;

   public AndroidResolution(float xDpi, float yDpi) {
      this.xdpi = xDpi;
      this.ydpi = yDpi;
   }

   @Override
   public final String toString() {
      return "AndroidResolution{xdpi=" + this.xdpi + ", ydpi=" + this.ydpi + '}';
   }
}
