/*
 * Builds a product template with a title, price, saving, sold count, an optional coupon or
 * viewer-count accessory, a rounded main image and an animated call-to-action, and resizes a host
 * container around it. bind inflates the layout and calls fillViews, which stores the image
 * container and CTA button for later use. attachContainer records the host and posts
 * resizeRunnable on the root view. Once layout has run, the host's height is set to the root
 * height minus the template height. Clicks are taken only on the template block, and release
 * cancels the pending resize, stops the button animation and frees the image loader.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public final class Template1202Layer implements TemplateLayer {
    public LinearLayout templateContainer;
    public TextView ctaButton;
    public FrameLayout imageContainer;
    public View rootView;
    /**
     * Host view sized by ResizeRunnable. attachContainer sets it, so before that call the resize
     * has nothing to act on.
     */
    public ViewGroup parentContainer;
    public final ImageLoader imageDownloader = new ImageLoader();
    /**
     * There is a single instance per layer, so the same object that is posted can be removed in
     * release.
     */
    public final ResizeRunnable resizeRunnable = new ResizeRunnable(this);
    @Override
    public final void bind(FrameLayout container, TemplateData templateData) {
        try {
            // With attachToRoot true, inflate adds the layout to container and returns container
            // as rootView. Any exception in bind is dropped without logging.
            rootView = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.layout_zm_template_1202, container, true);
            templateContainer = rootView.findViewById(R.id.templateLayout);
            fillViews(container, templateData);
        } catch (Exception e) {
        }
    }

    public final void fillViews(FrameLayout container, TemplateData templateData) {
        if (templateData != null) {
            try {
                if (rootView != null) {
                    final Context context = rootView.getContext();
                    // Returning here leaves every view with its layout defaults.
                    if(context == null) return;
                    int productNumberColor = context.getResources().getColor(R.color.zm_template_theme_color);
                    final TextView titleTextView = rootView.findViewById(R.id.zm_template_title);
                    if (titleTextView != null && !TextUtils.isEmpty(templateData.getTitle())) {
                        titleTextView.setText(templateData.getTitle());
                    }
                    final PriceTextView priceTextView = rootView.findViewById(R.id.zm_ad_price);
                    if (priceTextView != null) {
                        // Currency and price are set only when non-empty, so empty values keep
                        // whatever the view already shows, while sizes and colors are always
                        // applied.
                        if (!TextUtils.isEmpty(templateData.getCurrency())) {
                            priceTextView.setSymbol(templateData.getCurrency());
                        }
                        priceTextView.setSymbolSize(14f);
                        priceTextView.setSymbolColor(productNumberColor);
                        if (!TextUtils.isEmpty(templateData.getPrice())) {
                            priceTextView.setPrice(templateData.getPrice());
                        }
                        priceTextView.setPriceColor(productNumberColor);
                        priceTextView.setPriceSize(24f);
                        // Forces a redraw after the setters change the custom view's symbol and
                        // price.
                        priceTextView.invalidate();
                    }
                    final TextView savePriceTextView = rootView.findViewById(R.id.zm_ad_save_price);
                    if (savePriceTextView != null) {
                        String price = TemplateUtils.getSavePrice(templateData.getPrice(), templateData.getOriginalPrice());
                        if(!TextUtils.isEmpty(price)){
                            savePriceTextView.setText(String.format(container.getResources()
                                    .getString(R.string.vallania_ad_template_save), templateData.getCurrency(), price));
                        }else{
                            savePriceTextView.setVisibility(View.GONE);
                        }
                    }
                    final TextView soldCountTextView = rootView.findViewById(R.id.zm_ad_sold_count_display);
                    if (soldCountTextView != null) {
                        String soldCountDisplay = templateData.getSoldCountDisplay();
                        // An empty sold-count text hides the view instead of showing a blank line.
                        if (!TextUtils.isEmpty(soldCountDisplay)) {
                            soldCountTextView.setText(soldCountDisplay);
                        } else {
                            soldCountTextView.setVisibility(View.GONE);
                        }
                    }
                    LinearLayout couponContainer = rootView.findViewById(R.id.coupon_container);
                    // accessory type 2: coupon
                    if(templateData.getAccessoryType() == 2){
                        TextView couponDesc = rootView.findViewById(R.id.coupon_desc);
                        String couponCode = templateData.getCouponCode();
                        int discount = templateData.getCouponDiscount();
                        // The coupon block is shown only when a code exists. The discount text
                        // needs a positive value, e.g. 15 gives "15% off"; otherwise the layout's
                        // own text stays.
                        if (!TextUtils.isEmpty(couponCode)) {
                            if (couponContainer != null) {
                                couponContainer.setVisibility(View.VISIBLE);
                            }
                            if (couponDesc != null && discount > 0) {
                                couponDesc.setText(String.valueOf(discount) + "% off");
                            }
                        }
                    }else{
                        couponContainer.setVisibility(View.GONE);
                    }
                    TextView watchingAd =  rootView.findViewById(R.id.zm_watching_ad_text);
                    // accessory type 1: number of viewers, grown by a random step and capped at 9999
                    if(templateData.getAccessoryType() == 1){
                        if(watchingAd != null){
                            String creativeText = templateData.getWatchingAdText();
                            // The counter lives in TemplateUtils, so every layer shares it, and
                            // each fill raises it by a random 0 to 199. Only the shown value is
                            // capped: a counter of 9950 plus a step of 120 becomes 10070 and
                            // displays 9999.
                            int watchingCount = Math.min(TemplateUtils.watchingCount.addAndGet(TemplateUtils.random.nextInt(200)),9999);
                            String count = String.valueOf(watchingCount);
                            String text = count +" "+ creativeText;
                            SpannableString spannableString = new SpannableString(text);
                            ForegroundColorSpan blackSpan = new ForegroundColorSpan(0xFF141414);
                            // Colors only the digits: for a count of 9999 the span covers
                            // characters 0 to 4, leaving the space and the creative text in their
                            // own color.
                            spannableString.setSpan(blackSpan, 0, count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            watchingAd.setText(spannableString);
                            watchingAd.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(watchingAd != null){
                            watchingAd.setVisibility(View.GONE);
                        }
                    }
                    imageContainer = rootView.findViewById(R.id.main_image_container);
                    final ImageView imageView = rootView.findViewById(R.id.main_image);
                    if (imageView != null && !TextUtils.isEmpty(templateData.getImageUrl())) {
                        if(imageContainer != null){
                            imageContainer.setVisibility(View.VISIBLE);
                        }
                        // The 12 is scaled by screen density, so on a density of 3.0 the corner
                        // radius is 36 px.
                        float cornerRadius = context.getResources().getDisplayMetrics().density * 12;
                        imageView.setOutlineProvider(new RoundedOutlineProvider(cornerRadius));
                        imageView.setClipToOutline(true);
                        // The image container is made visible before the load starts, and the load
                        // runs through this layer's own loader, which release frees.
                        imageDownloader.load(templateData.getImageUrl(), imageView, new MainImageCallback(this));
                    }
                    ctaButton = rootView.findViewById(R.id.zm_template_button);
                    if (ctaButton != null) {
                        String ctaText = templateData.getCtaText();
                        // Falls back to a fixed label when the data has no CTA text.
                        ctaButton.setText(TextUtils.isEmpty(ctaText) ? "View More" : ctaText);
                        int buttonAnimationType = templateData.getButtonAnimationType();
                        ButtonAnimator.start(ctaButton, buttonAnimationType);
                    }
                }
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.concat("    >> [Template1202Layer] initViews Failed: ", e));
            }
        }
    }
    @Override
    public final void attachContainer(final ViewGroup container) {
        this.parentContainer = container;
        // Posting defers the resize until the root view's queue runs it, after pending layout.
        // Without a root view nothing is posted.
        if(rootView != null){
            rootView.post(resizeRunnable);
        }
    }
    @Override
    public final void setListener(final VideoTemplateListener listener) {
        if (templateContainer != null) {
            // Clicks are bound to the template block only, so taps on the rest of the root do not
            // notify the listener.
            ClickListenerHelper.setClickListener(v -> {
                if (listener != null) {
                    listener.onTemplateClick();
                }
            }, templateContainer);
        }
    }

    @Override
    public final void release() {
        // Each cleanup step has its own try, so a failure in one does not skip the rest.
        try {
            // Removes any queued resize so it cannot run against the views after release.
            if (imageContainer != null) {
                imageContainer.removeCallbacks(resizeRunnable);
            }
            if (rootView != null) {
                rootView.removeCallbacks(resizeRunnable);
            }
        } catch (Exception ignored) {
        }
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
