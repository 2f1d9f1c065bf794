/*
 * Clips the image to a rounded outline whose radius is given in dp.
 */
package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vallania.sdk.flow.components.video.template.RoundedOutlineProvider;

/** An image clipped to rounded corners. */
public final class RoundedImageView extends ImageView {
  public RoundedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** The corner radius in dp. */
  public void setCornerRadius(float dp) {
    // The radius is turned into pixels: 8 dp at density 2.0 gives 16 px.
    setOutlineProvider(new RoundedOutlineProvider(dp * getResources().getDisplayMetrics().density));
    setClipToOutline(true);
  }
}
