/*
 * Inflates a compact product template into a container and fills its rounded image, price, saving,
 * title and call-to-action from TemplateData. bind inflates the layout, calls fillContent, then
 * binds the pending placeholder. bind logs any exception that escapes, and fillContent catches and
 * logs its own. fillContent also stores templateLayout, the only view setListener attaches clicks
 * to, so with null data no click handler is set. release stops the CTA animation and frees the
 * image loader.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.download.ImageLoader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ButtonAnimator;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.ClickListenerHelper;
import com.vallania.sdk.flow.components.video.VideoTemplateListener;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1203Layer implements TemplateLayer {
    public FrameLayout rootContainer;
    public TextView ctaButton;
    public View rootView;
    public final ImageLoader imageDownloader = new ImageLoader();
    /**
     * Click target found by fillContent; it stays null until that runs with non-null data.
     */
    public View templateLayout;

    @Override
    public final void bind(FrameLayout container, TemplateData templateData) {
        try {
            rootContainer = container;
            // With attachToRoot true, the layout is added to container and container itself is
            // returned as rootView.
            rootView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.layout_zm_template_1203, container, true);
            fillContent(templateData);
            // Still reached when fillContent fails or returns early, since fillContent handles
            // those cases itself.
            FrameLayout pendingPlaceHolder = rootView.findViewById(R.id.pendingLayout);
            PendingLayer pendingManager = new PendingLayer();
            pendingManager.bind(pendingPlaceHolder, templateData);
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1203Layer] bind Failed: ", ex));
        }
    }

    @Override
    public final void setListener(final VideoTemplateListener listener) {
        try {
            if (templateLayout != null) {
                ClickListenerHelper.setClickListener(v -> {
                    if (listener != null) {
                        listener.onTemplateClick();
                    }
                }, templateLayout);
            }
        } catch (Exception ignored) {
        }
    }

    public final void fillContent(TemplateData data) {
        if (data == null) {
            return;
        }
        try {
            // Needs the rootView set by bind; a null one throws and is logged by the catch below.
            Context context = rootView.getContext();
            if (context == null) {
                return;
            }
            templateLayout = rootView.findViewById(R.id.templateLayout);
            RoundedImageView imageView = rootView.findViewById(R.id.templateImage);
            imageView.setCornerRadius(4);
            String imageUrl = data.getImageUrl();
            try {
                if (TextUtils.isEmpty(imageUrl)) {
                    // INVISIBLE keeps the image's space in the layout, so other views do not shift
                    // when there is no URL.
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    // No callback is passed. Failures from starting the load are logged by the
                    // inner catch, so the text fields below are still filled.
                    imageDownloader.load(imageUrl, imageView, null);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillImage Failed: " + e);
            }
            PriceTextView priceTextView = rootView.findViewById(R.id.tvPrice);
            if (priceTextView != null) {
                if (!TextUtils.isEmpty(data.getPrice())) {
                    priceTextView.setPrice(data.getPrice());
                }
                // Sizes are applied even when price or currency is empty. This template sets no
                // colors, so the view keeps its defaults.
                priceTextView.setPriceSize(20);
                if (!TextUtils.isEmpty(data.getCurrency())) {
                    priceTextView.setSymbol(data.getCurrency());
                }
                priceTextView.setSymbolSize(14);
                priceTextView.invalidate();
            }
            TextView tvSavePrice = rootView.findViewById(R.id.tvSavePrice);
            if (tvSavePrice != null) {
                String price = TemplateUtils.getSavePrice(data.getPrice(), data.getOriginalPrice());
                if (!TextUtils.isEmpty(price)) {
                    // Uses rootContainer for resources, so bind must have stored it first; an
                    // empty saving hides the line.
                    tvSavePrice.setText(String.format(rootContainer.getResources().getString(R.string.vallania_ad_template_save),
                            data.getCurrency(), price));
                } else {
                    tvSavePrice.setVisibility(View.GONE);
                }
            }
            TextView tvTitle = rootView.findViewById(R.id.templateTitle);
            // The title keeps its layout text when the data title is empty.
            if (tvTitle != null && !TextUtils.isEmpty(data.getTitle())) {
                tvTitle.setText(data.getTitle());
            }
            ctaButton = rootView.findViewById(R.id.templateButton);
            // Without CTA text, the button keeps its layout label and no animation is started.
            if(ctaButton != null  && !TextUtils.isEmpty(data.getCtaText())){
                ctaButton.setText(data.getCtaText());
                int buttonAnimationType = data.getButtonAnimationType();
                ButtonAnimator.start(ctaButton, buttonAnimationType);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1203Layer] fill 1203 Failed: ", e));
        }
    }

    @Override
    public final void release() {
        // Separate try blocks let the loader be released even if stopping the animation fails.
        try {
            if (ctaButton != null) {
                ButtonAnimator.stop(ctaButton);
            }
        } catch (Exception ignored) {
        }
        try {
            imageDownloader.release();
        } catch (Exception ignored) {
        }
    }
}
