/*
 * Loads the HTML into a WebView that fills the overlay, then raises the CTA view. Every navigation
 * the page tries becomes an onCtaClick on the current listener. destroy takes the WebView out of
 * the overlay and destroys it.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.endcard.EndCardListener;

/** An HTML end card in the overlay; the CTA stays on top, and a link in the page is a CTA click. */
public final class HtmlEndCardTemplate implements EndCardTemplate {
  private final FrameLayout overlay;
  private final WebView webView;
  private EndCardListener listener;

  public HtmlEndCardTemplate(FrameLayout overlay, String html, View ctaView) {
    this.overlay = overlay;
    webView = new WebView(overlay.getContext());
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (listener != null) {
          listener.onCtaClick();
        }
        // true cancels the load, so the page itself never navigates; with no listener set yet, the
        // tap is dropped.
        return true;
      }
    });
    overlay.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    overlay.setVisibility(View.VISIBLE);
    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    if (ctaView != null) {
      ctaView.bringToFront();
    }
  }

  @Override
  public void setListener(EndCardListener listener) {
    this.listener = listener;
  }

  @Override
  public void destroy() {
    // Removed before destroy so the overlay never holds a destroyed WebView.
    overlay.removeView(webView);
    webView.destroy();
  }
}
