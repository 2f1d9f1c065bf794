package com.vallania.sdk.flow.components.video.template;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** A rounded-rectangle outline of the given radius (px), for clipping a view's corners. */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
  public final float radius;

  public RoundedOutlineProvider(float radius) {
    this.radius = radius;
  }

  @Override
  public void getOutline(View view, Outline outline) {
    // Uses the view's current size, so the corners match its size each time the outline is taken.
    // The view must clip to its outline for this to show.
    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
  }
}
