/*
 * Keeps at most one endless animation per button and resets the button's scale and offset when it
 * stops.
 */
package com.vallania.sdk.base.common.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Draws the eye to a call-to-action button: type 1 pulses it, type 2 shakes it, others do nothing. */
public final class ButtonAnimator {
  /**
   * Weak keys let a discarded button drop out of the map on its own.
   */
  private static final Map<View, Animator> RUNNING = new WeakHashMap<>();

  private ButtonAnimator() {
  }

  public static void start(View button, int type) {
    // Stopping first keeps a button from running two animations at once.
    stop(button);
    ObjectAnimator animator;
    if (type == 1) {
      animator = ObjectAnimator.ofPropertyValuesHolder(button,
              PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f),
              PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f));
      animator.setDuration(600);
      // With infinite repeats, each pulse grows from 1 to 1.08 over 600 ms and shrinks back.
      animator.setRepeatMode(ValueAnimator.REVERSE);
    } else if (type == 2) {
      // The shake amplitude is 6 dp; at density 2 that is 12 px to either side.
      float d = 6 * button.getResources().getDisplayMetrics().density;
      animator = ObjectAnimator.ofFloat(button, View.TRANSLATION_X, 0f, -d, d, -d, d, 0f);
      animator.setDuration(500);
      animator.setStartDelay(1000);
    } else {
      return;
    }
    animator.setRepeatCount(ValueAnimator.INFINITE);
    RUNNING.put(button, animator);
    animator.start();
  }

  public static void stop(View button) {
    Animator animator = RUNNING.remove(button);
    if (animator != null) {
      animator.cancel();
      // All three properties are reset, since either animation type may have run.
      button.setScaleX(1f);
      button.setScaleY(1f);
      button.setTranslationX(0f);
    }
  }
}
