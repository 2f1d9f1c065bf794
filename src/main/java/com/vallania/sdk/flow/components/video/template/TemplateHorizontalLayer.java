/*
 * Inflates a horizontal product template into a container and fills its rounded image, price,
 * saving, title and call-to-action from TemplateData. bind stores rootContainer, rootView,
 * templateImage and ctaButton, which setListener and release read, so bind must come first.
 * Filling is skipped for null data, and any Throwable during it is logged. The pending placeholder
 * is still bound whenever inflation succeeds. Clicks anywhere on the inflated root reach the
 * listener, and release stops the CTA animation and frees the image loader.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogMessages;
import com.vallania.sdk.base.common.download.ImageLoader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ButtonAnimator;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.ClickListenerHelper;
import com.vallania.sdk.flow.components.video.VideoTemplateListener;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class TemplateHorizontalLayer implements TemplateLayer {
    public FrameLayout rootContainer;
    public View rootView;
    public RoundedImageView templateImage;
    public TextView ctaButton;
    /**
     * Per-layer loader used for templateImage; release frees it.
     */
    public final ImageLoader imageDownloader = new ImageLoader();
    @Override
    public final void bind(FrameLayout container, TemplateData templateData) {
        this.rootContainer = container;
        // Inflation is outside any try, so its failures reach the caller. With attachToRoot true,
        // the returned rootView is container itself.
        this.rootView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.layout_zm_template_horizontal, container, true);
        if (templateData != null) {
            try {
                final Context context = rootView.getContext();
                if (context != null) {
                    templateImage = rootView.findViewById(R.id.zm_template_image);
                    templateImage.setCornerRadius(4);
                    final PriceTextView priceTextView = rootView.findViewById(R.id.zm_ad_price);
                    final TextView savePrice = rootView.findViewById(R.id.zm_ad_save_price);
                    final TextView titleTextView = rootView.findViewById(R.id.zm_template_title);
                    this.ctaButton = rootView.findViewById(R.id.zm_template_button);
                    // One theme color is shared by the symbol and the price.
                    int priceTextColor = context.getResources().getColor(R.color.zm_template_theme_color);
                    if (priceTextView != null) {
                        // Currency and price are set as given, even when empty.
                        priceTextView.setSymbol(templateData.getCurrency());
                        priceTextView.setSymbolSize(14f);
                        priceTextView.setSymbolColor(priceTextColor);
                        priceTextView.setPrice(templateData.getPrice());
                        priceTextView.setPriceColor(priceTextColor);
                        priceTextView.setPriceSize(24f);
                    }
                    if (savePrice != null) {
                        // An empty saving hides the line; otherwise the resource string is
                        // formatted with the currency, then the saving, using rootContainer's
                        // resources.
                        String price = TemplateUtils.getSavePrice(templateData.getPrice(), templateData.getOriginalPrice());
                        if(!TextUtils.isEmpty(price)){
                            savePrice.setText(String.format(rootContainer.getResources()
                                    .getString(R.string.vallania_ad_template_save), templateData.getCurrency(), price));
                        }else{
                            savePrice.setVisibility(View.GONE);
                        }
                    }
                    if(titleTextView != null){
                        titleTextView.setText(templateData.getTitle());
                    }
                    if(ctaButton != null){
                        // Text and animation are applied even when the CTA text is empty.
                        ctaButton.setText(templateData.getCtaText());
                        int buttonAnimationType = templateData.getButtonAnimationType();
                        ButtonAnimator.start(ctaButton,buttonAnimationType);
                    }
                    String imageUrl = templateData.getImageUrl();
                    try {
                        if(templateImage != null){
                            // With no URL, a bundled mipmap image is shown instead of leaving the
                            // view blank.
                            if (TextUtils.isEmpty(imageUrl)) {
                                templateImage.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
                            } else {
                                // Only the start of the load is guarded here, and no callback is
                                // passed.
                                imageDownloader.load(imageUrl, templateImage, null);
                            }
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillImage Failed: " + e);
                    }
                }
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.concat("    >> [Template201Layer] initViews Failed: ", e));
            }
        }
        try {
            // Runs even for null data, passing null on to PendingLayer; exceptions here are
            // dropped without logging.
            FrameLayout pendingPlaceHolder = rootView.findViewById(R.id.pendingLayout);
            PendingLayer pendingManager = new PendingLayer();
            pendingManager.bind(pendingPlaceHolder, templateData);
        } catch (Exception ex) {
        }
    }

    @Override
    public final void setListener(final VideoTemplateListener listener) {
        if (rootView != null) {
            // The listener is checked at click time, so a null listener makes clicks do nothing.
            ClickListenerHelper.setClickListener(v -> {
                if (listener != null) {
                    listener.onTemplateClick();
                }
            }, rootView);
        }
    }

    @Override
    public final void release() {
        // Each step has its own try, so the loader is released even if stopping the animation
        // fails.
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
