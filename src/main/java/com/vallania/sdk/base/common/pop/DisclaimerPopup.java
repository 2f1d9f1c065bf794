/*
 * Builds a white text panel on demand when shown, so the disclaimer is read only at show time.
 */
package com.vallania.sdk.base.common.pop;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallania.sdk.base.network.bean.Disclaimer;

/** The disclaimer's full text in a popup under the view that opened it; a tap outside closes it. */
public final class DisclaimerPopup extends PopupWindow {
  private final Disclaimer disclaimer;

  public DisclaimerPopup(Disclaimer disclaimer) {
    this.disclaimer = disclaimer;
  }

  public void show(View anchor) {
    TextView content = new TextView(anchor.getContext());
    // The title and the text are separated by a blank line.
    content.setText(disclaimer.title + "\n\n" + disclaimer.text);
    content.setTextColor(Color.BLACK);
    content.setBackgroundColor(Color.WHITE);
    // 12 dp are converted to pixels; at density 3 that is 36 px on each side.
    int padding = (int) (12 * anchor.getResources().getDisplayMetrics().density);
    content.setPadding(padding, padding, padding, padding);
    setContentView(content);
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    // PopupWindow needs a background on older Android versions for a tap outside to dismiss it.
    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setOutsideTouchable(true);
    showAsDropDown(anchor);
  }
}
