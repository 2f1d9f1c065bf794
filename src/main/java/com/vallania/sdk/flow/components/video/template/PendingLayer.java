package com.vallania.sdk.flow.components.video.template;

import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.base.network.bean.TemplateData;

/** The template's placeholder: shown while there is no template data, hidden once there is. */
public final class PendingLayer {
  public void bind(FrameLayout placeholder, TemplateData templateData) {
    if (placeholder != null) {
      // Null data shows the placeholder and any data hides it. A null placeholder is skipped.
      placeholder.setVisibility(templateData == null ? View.VISIBLE : View.GONE);
    }
  }
}
