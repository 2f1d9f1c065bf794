package com.vallania.sdk.flow.components.video.template;

import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.base.common.download.ImageLoader;

/** The 1202 template's main image: hidden when it cannot load, else the layout is sized again. */
public final class MainImageCallback implements ImageLoader.Callback {
  public final Template1202Layer layer;

  public MainImageCallback(Template1202Layer layer) {
    this.layer = layer;
  }

  @Override
  public void onResult(ImageView view, boolean loaded) {
    // A failed image hides its whole container, so no empty box is left.
    if (!loaded) {
      if (layer.imageContainer != null) {
        layer.imageContainer.setVisibility(View.GONE);
      }
    } else if (layer.rootView != null && layer.parentContainer != null) {
      // The resize is posted to the root view, so it runs later on the main loop rather than
      // inside this callback. It is skipped without a root or a parent.
      layer.rootView.post(layer.resizeRunnable);
    }
  }
}
