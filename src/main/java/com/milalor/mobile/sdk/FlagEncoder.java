package com.milalor.mobile.sdk;

/** Packs flags into a number: flag i sets bit i. */
public final class FlagEncoder {
    private FlagEncoder() {
    }

    public static long encode(boolean[] flags) {
        long bits = 0;
        // Entries past the 64th are dropped. For example, {true, false, true} gives 5.
        for (int i = 0; i < flags.length && i < 64; i++) {
            if (flags[i]) bits |= 1L << i;
        }
        return bits;
    }
}
