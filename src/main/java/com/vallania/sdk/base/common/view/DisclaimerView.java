package com.vallania.sdk.base.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The disclaimer's line on an ad screen: its title, in the screen's colour; hidden until bound. */
public final class DisclaimerView extends TextView {
  public DisclaimerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The full text is only the content description, for accessibility; the title is what shows.
   */
  public void bind(FrameLayout root, String title, String text, int color) {
    setText(title);
    setContentDescription(text);
    setTextColor(color);
    setVisibility(View.VISIBLE);
  }
}
