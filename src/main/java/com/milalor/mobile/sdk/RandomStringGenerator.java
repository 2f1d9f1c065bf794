/*
 * Builds random 36-character strings, drawing each character from a symbol set with SecureRandom;
 * the default set is the 62 ASCII letters and digits.
 */
package com.milalor.mobile.sdk;

import java.security.SecureRandom;
import java.util.Locale;

public final class RandomStringGenerator {
   public static final String ALPHANUMERIC;
   public final char[] symbols;
   /**
    * Reused by every nextString call.
    */
   public final char[] buffer;
   public final SecureRandom random;

   public RandomStringGenerator() {
      this(new SecureRandom(), ALPHANUMERIC);
   }

   public RandomStringGenerator(SecureRandom random, String symbols) {
      // Fewer than two symbols would make every string identical.
      if (symbols.length() < 2) {
         throw new IllegalArgumentException("allowed characters must include at least 2 characters");
      } else {
         this.symbols = symbols.toCharArray();
         this.buffer = new char[36];
         this.random = random;
      }
   }

   public final String nextString() {
      int i = 0;

      for(int length = this.buffer.length; i < length; ++i) {
         // nextInt(n) returns 0..n-1, so every draw is a valid symbol index.
         this.buffer[i] = this.symbols[this.random.nextInt(this.symbols.length)];
      }

      return new String(this.buffer);
   }

   static {
      // Locale.ROOT keeps the lowercase half the same on any device locale.
      ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase(Locale.ROOT) + "0123456789";
   }
}
