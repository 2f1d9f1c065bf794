package com.vallania.sdk.flow.components.video.template;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.video.VideoTemplateListener;

/** A template overlay over a full-screen video, filled from the ad's template data. */
public interface TemplateLayer {
  /**
   * Fills the given container from templateData.
   */
  void bind(FrameLayout container, TemplateData templateData);

  /**
   * The listener gets onTemplateClick for taps on the overlay.
   */
  void setListener(VideoTemplateListener listener);

  void release();

  /** Hands the layer the video's click area, for layers that size it; nothing by default. */
  default void attachContainer(ViewGroup container) {
  }
}
