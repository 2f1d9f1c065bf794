/*
 * Returns an HtmlEndCardTemplate built from the video response's companion HTML, or null, so
 * callers must handle null.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.ApiInvoker;
import com.vallania.sdk.flow.context.AdFlowContext;

/** The ad's own end card where it has one (its video's HTML companion); null otherwise. */
public final class EndCardTemplateFactory {
  private EndCardTemplateFactory() {
  }

  public static EndCardTemplate create(int ort, AdResponse adResponse, FrameLayout overlay,
                                       ApiInvoker apiInvoker, View ctaView, AdFlowContext context) {
    VideoResponse video = adResponse.getVideoResponse();
    Companion companion = video == null ? null : video.getCompanion();
    // Any missing link gives null: no overlay, no video response, no companion, or a null or empty
    // HTML resource.
    if (overlay == null || companion == null || TextUtils.isEmpty(companion.getHtmlResource())) {
      return null;
    }
    return new HtmlEndCardTemplate(overlay, companion.getHtmlResource(), ctaView);
  }
}
