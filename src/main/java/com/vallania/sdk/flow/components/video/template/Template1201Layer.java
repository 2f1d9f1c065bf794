/*
 * Inflates a product template into the given container and fills its price, saving, sold count,
 * title and call-to-action views from TemplateData. bind must run first: it sets rootView and
 * ctaButton, which setListener and release read and which stay null until then. Filling is skipped
 * for null data, and any Throwable during it is logged. The pending placeholder is still bound
 * whenever inflation succeeds. setListener routes clicks anywhere on the inflated root to the
 * listener, and release stops the CTA button animation that bind started.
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
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ButtonAnimator;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.ClickListenerHelper;
import com.vallania.sdk.flow.components.video.VideoTemplateListener;
import com.vallania.sdk.utils.weight.PriceTextView;

public final class Template1201Layer implements TemplateLayer {
    public FrameLayout container;
    public View rootView;
    public TextView ctaButton;
    @Override
    public final void bind(FrameLayout container, TemplateData templateData) {
        this.container = container;
        // Inflation runs outside any try, so a failure here reaches the caller. With attachToRoot
        // true, the layout is added to container and container itself is returned as rootView.
        this.rootView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.layout_zm_template_1201, container, true);
        if (templateData != null) {
            try {
                final Context context = rootView.getContext();
                if (context != null) {
                    final PriceTextView priceTextView = rootView.findViewById(R.id.zm_ad_price);
                    final TextView savePrice = rootView.findViewById(R.id.zm_ad_save_price);
                    final TextView soldCount = rootView.findViewById(R.id.zm_ad_sold_count_display);
                    final TextView titleTextView = rootView.findViewById(R.id.zm_template_title);
                    this.ctaButton = rootView.findViewById(R.id.zm_template_button);
                    // One theme color serves both the currency symbol and the price.
                    int priceTextColor = context.getResources().getColor(R.color.zm_template_theme_color);
                    if (priceTextView != null) {
                        priceTextView.setSymbol(templateData.getCurrency());
                        priceTextView.setSymbolSize(14f);
                        priceTextView.setSymbolColor(priceTextColor);
                        priceTextView.setPrice(templateData.getPrice());
                        priceTextView.setPriceColor(priceTextColor);
                        priceTextView.setPriceSize(24f);
                    }
                    if (savePrice != null) {
                        // An empty saving string hides the line; otherwise the string resource is
                        // formatted with the currency first and the saving second.
                        String price = TemplateUtils.getSavePrice(templateData.getPrice(), templateData.getOriginalPrice());
                        if(!TextUtils.isEmpty(price)){
                            savePrice.setText(String.format(container.getResources()
                                    .getString(R.string.vallania_ad_template_save), templateData.getCurrency(), price));
                        }else{
                            savePrice.setVisibility(View.GONE);
                        }
                    }
                    if (soldCount != null) {
                        soldCount.setText(templateData.getSoldCountDisplay());
                    }
                    if(titleTextView != null){
                        titleTextView.setText(templateData.getTitle());
                    }
                    if(ctaButton != null){
                        ctaButton.setText(templateData.getCtaText());
                        int buttonAnimationType = templateData.getButtonAnimationType();
                        // The animation type comes from the data, and release must be called to
                        // stop it.
                        ButtonAnimator.start(ctaButton,buttonAnimationType);
                    }
                    final String imageUrl = templateData.getImageUrl();
                    // Starts an asynchronous download of the image URL with no callback, so
                    // nothing here waits on it.
                    FileDownloadManager.downloadFileAsync(imageUrl,null);
                }
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.concat("    >> [Template201Layer] initViews Failed: ", e));
            }
        }
        try {
            // Runs even when templateData is null, passing null on to PendingLayer; exceptions
            // here are dropped without logging.
            FrameLayout pendingPlaceHolder = rootView.findViewById(R.id.pendingLayout);
            PendingLayer pendingManager = new PendingLayer();
            pendingManager.bind(pendingPlaceHolder, templateData);
        } catch (Exception ex) {
        }
    }

    @Override
    public final void setListener(final VideoTemplateListener listener) {
        if (rootView != null) {
            // The lambda checks the listener at click time, so a null listener makes clicks do
            // nothing.
            ClickListenerHelper.setClickListener(v -> {
                if (listener != null) {
                    listener.onTemplateClick();
                }
            }, rootView);
        }
    }

    @Override
    public final void release() {
        if (ctaButton != null) {
            ButtonAnimator.stop(ctaButton);
        }
    }
}
