/*
 * Shows a price as one text with two styled parts, the symbol followed by the amount. Every setter
 * stores its value and rebuilds the whole spanned text, so setters may be called in any order and
 * the latest value of each wins.
 */
package com.vallania.sdk.utils.weight;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/** A price: the currency symbol and the amount, each in its own size (sp) and colour. */
public final class PriceTextView extends TextView {
  private String symbol = "";
  private String price = "";
  private float symbolSize;
  private float priceSize;
  private int symbolColor;
  private int priceColor;

  public PriceTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Both parts start in the colour the view had when it was built; later setTextColor calls do
    // not reach them.
    symbolColor = priceColor = getCurrentTextColor();
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol == null ? "" : symbol;
    render();
  }

  public void setPrice(String price) {
    this.price = price == null ? "" : price;
    render();
  }

  public void setSymbolSize(float sp) {
    symbolSize = sp;
    render();
  }

  public void setPriceSize(float sp) {
    priceSize = sp;
    render();
  }

  public void setSymbolColor(int color) {
    symbolColor = color;
    render();
  }

  public void setPriceColor(int color) {
    priceColor = color;
    render();
  }

  private void render() {
    SpannableStringBuilder text = new SpannableStringBuilder(symbol).append(price);
    style(text, 0, symbol.length(), symbolSize, symbolColor);
    // The price range starts where the symbol ends: symbol "$" and price "9.99" give the ranges
    // 0–1 and 1–5.
    style(text, symbol.length(), text.length(), priceSize, priceColor);
    setText(text);
  }

  private static void style(SpannableStringBuilder text, int start, int end, float sp, int color) {
    if (start == end) {
      return;
    }
    text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // A size of 0, the default, adds no size span, so the part keeps the view's text size; other
    // sizes are truncated, so 12.7 becomes 12.
    if (sp > 0) {
      text.setSpan(new AbsoluteSizeSpan((int) sp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }
}
