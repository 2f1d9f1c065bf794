/*
 * Runnable that Template1202Layer posts to its root view from attachContainer, so it runs on the
 * UI thread after layout, when measured heights exist. It reads the layer's rootView,
 * templateContainer and parentContainer fields at run time. It does nothing while any of them is
 * null, and it logs any exception instead of throwing it.
 */
package com.vallania.sdk.flow.components.video.template;

import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * Gives the parent container the height of the root view minus the template's height.
 */
public final class ResizeRunnable implements Runnable {
    public final Template1202Layer layer;
    public ResizeRunnable(Template1202Layer layer) {
        this.layer = layer;
    }
    @Override
    public final void run() {
        try {
            if (layer.rootView != null
                    && layer.templateContainer != null
                    && layer.parentContainer != null) {
                final int templateHeight = layer.templateContainer.getHeight();
                final int rootHeight = layer.rootView.getHeight();
                // Example: a root of 1920 px and a template of 600 px give the parent 1320 px.
                final int parentContainerHeight = rootHeight - templateHeight;
                final View parentContainer = layer.parentContainer;
                final ViewGroup.LayoutParams layoutParams = parentContainer.getLayoutParams();
                // When the parent has no layout params, its height is left alone.
                if (layoutParams != null) {
                    layoutParams.height = parentContainerHeight;
                    parentContainer.setLayoutParams(layoutParams);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1202Layer] onSizeChangedRunnable Failed: ", e));
        }
    }
}
