/*
 * Builds the second style of full-screen native end card inside the hosting AdActivity. render
 * inflates a portrait or landscape layout into the activity root and always asks
 * EndCardTemplateFactory for a template over the overlay. It then fills the native title,
 * description, icon and call-to-action from the response's JSON body, whether or not a template
 * was created. Icon and CTA taps go to the EndCardListener, while close and frame taps go to the
 * listener's controller. setListener is expected before render, since the template is given the
 * listener held at that moment; destroy releases the template and disclaimer popup before the base
 * teardown.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.ImageLoadCallback;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.helper.ClickListenerHelper;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplate;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateFactory;
import com.vallania.sdk.flow.context.AdFlowContext;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import org.json.JSONObject;

public final class EndCardNativeContainer2 extends BaseFullscreenContainer implements EndCardContainer {

    /**
     * Passed to the template factory; fillIcon starts no download while it is null.
     */
    public AdFlowContext context;
    public EndCardTemplate template;
    public EndCardListener listener;
    public FrameLayout loadingContainer;
    public DisclaimerPopup disclaimerPopup;

    public FrameLayout templateOverlay;
    public ImageView bottomIconImage;
    public View ctaView;
    public View frameContainer;

    public ImageView adIcon;
    public TextView title;
    public TextView description;
    public Button ctaButton;


    public EndCardNativeContainer2(AdActivity activity) {
        super(activity);
    }

    @SneakyThrows
    @Override
    public void render(AdResponse adResponse) {
        if (adResponse == null) {
            throw new Exception("adResponse is null");
        }
        // 1. 初始化 View
        try {
            int ort = adResponse.getOrt(); //1竖屏 2横屏
            FrameLayout rootLayout = activity.rootLayout;
            // Clearing the root first makes a repeated render replace the earlier card rather than
            // stack on it.
            rootLayout.removeAllViews();

            // 获取原生 View
            View contentView = null;
            // Orientation values other than 2 fall back to the portrait layout, so an ort of 0
            // inflates the same layout as 1.
            switch (ort) {
                case 1:
                    contentView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card2, null);
                    break;
                case 2:
                    contentView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card2_land_scape, null);
                    break;
                default:
                    contentView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card2, null);
                    break;
            }

            rootLayout.addView(contentView);
            // Lookups yield null when the inflated layout lacks an id; the click and fill code
            // checks these fields before using them.
            templateOverlay = contentView.findViewById(R.id.template_overlay);
            bottomIconImage = contentView.findViewById(R.id.ed_bottom_icon_image);
            ctaView = contentView.findViewById(R.id.ctaView);
            frameContainer = contentView.findViewById(R.id.fra_container);

            adIcon = contentView.findViewById(R.id.ed_ad_icon);
            title = contentView.findViewById(R.id.title);
            description = contentView.findViewById(R.id.description);
            ctaButton = contentView.findViewById(R.id.cta_button);
            // closeButton is inherited from the base container and starts hidden, so the close action
            // is unavailable until something else shows it.
            closeButton = contentView.findViewById(R.id.ad_close);
            loadingContainer = contentView.findViewById(R.id.view_loading_container);

            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }

            // A template from an earlier render is released before a new one replaces it.
            if (template != null) {
                template.destroy();
                template = null;
            }
            // Create template
            template = EndCardTemplateFactory.create(ort,
                    adResponse, templateOverlay, apiInvoker, ctaView, context);

            // Register host listener
            if (template != null) {
                // The listener captured is the one setListener stored before this render. Unlike
                // the other end card container, there is no flag to skip the factory and nothing
                // is hidden when a template exists, so the native views below are still filled.
                template.setListener(listener);
            }
        } catch (Exception e) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer2] initViews Failed: ", e)
            );
            // Rethrowing ends render, so disclaimer, click and data setup are skipped on a
            // half-built layout.
            throw e;
        }

        // 3. 设置数据（直接从 AdResponse 读取）
        initDisclaimer(adResponse);
        // Runs after the layout is attached because initDisclaimer searches the activity root for
        // its views.
        setupClickListeners();

        try {
            JSONObject bodyObj = adResponse.getJsonBody();
            // The default survives only when the body is null, so a response without a JSON body
            // shows "View More". With a body, a missing cta_text yields an empty string from
            // optString and the button keeps its layout text.
            String ctaText = "View More";
            if (bodyObj != null) {

                // Missing keys come back as empty strings, which the checks below skip so the
                // layout defaults remain.
                String ad_title = bodyObj.optString("title");
                String ad_description = bodyObj.optString("description");
                ctaText = bodyObj.optString("cta_text");
                String ad_icon_url = bodyObj.optString("icon_url");

                if (title != null&&!TextUtils.isEmpty(ad_title)) {
                    title.setText(ad_title);
                }
                if (description != null&&!TextUtils.isEmpty(ad_description)) {
                    description.setText(ad_description);
                }

                // fillIcon returns early on an empty URL, so an absent icon_url leaves the
                // layout's icon as it is.
                fillIcon(ad_icon_url);
            }

            if (ctaButton != null && !TextUtils.isEmpty(ctaText)) {
                ctaButton.setText(ctaText);
            }
        } catch (Exception e) {
            // Logged without a rethrow so the card still shows whatever was set before the
            // failure.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer2] assembleEndCardInfo Failed: ", e));
        }
    }

    // region Configuration
    public final void initDisclaimer(AdResponse adResponse) {
        // The disclaimer entry appears only when the global switch equals 1 and the ad is an
        // interstitial video or reward ad with a disclaimer; otherwise the menu keeps its layout
        // visibility.
        try {
            if (SdkSettings.Holder.INSTANCE.disclaimerSwitch != 1) {
                return;
            }

            if (adResponse != null
                    && (adResponse.isInterstitialVideoType()
                    || adResponse.isRewardAdType()) && adResponse.getDisclaimer()!=null) {
                View disclaimerMenu = activity.rootLayout.findViewById(R.id.disclaimerMenu);
                DisclaimerView disclaimerLayout = activity.rootLayout.findViewById(R.id.disclaimerLayout);
                if (disclaimerLayout != null) {
                    int color = Color.parseColor("#8C8C8C");
                    if (adResponse.getOrt()== 2){
                        // Landscape uses white text, portrait uses the grey.
                        color = Color.WHITE;
                    }
                    disclaimerLayout.bind(activity.rootLayout, adResponse.getDisclaimer().title, adResponse.getDisclaimer().text, color);
                }
                if (disclaimerMenu != null) {
                    disclaimerMenu.setVisibility(View.VISIBLE);
                    // Taps toggle the popup open and closed through showDisclaimer.
                    disclaimerMenu.setOnClickListener(v -> showDisclaimer(adResponse,v));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer2] initDisclaimer Failed: ", e));
        }
    }

    // region Click Listeners
    public final void setupClickListeners() {
        // Each handler is bound only when its view was found. The lambdas read listener at tap
        // time, so icon and CTA taps reach a listener set after render.
        try {
            if (adIcon != null) {
                adIcon.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onIconClick();
                    }
                });
            }
            if (closeButton!= null) {
                closeButton.setOnClickListener(this::onCloseClick);
            }
            if (ctaView != null) {
                ClickListenerHelper.bindClick(v -> {
                    if (listener != null) listener.onCtaClick();
                }, ctaView);
            }
            if (frameContainer != null) {
                // The frame container is the only view bound to the end card click here.
                ClickListenerHelper.bindClick(this::onEndCardClick,frameContainer);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer2] setupClickListeners Failed: ", e));
        }
    }

    /**
     * Delegates closing to the listener's controller; with no listener the tap is ignored.
     */
    public final void onCloseClick(View v) {
        if (listener != null) listener.controller.close();

    }

    /**
     * Controller end card type 2 reports "endcard2_click"; any other type reports "endcard_click".
     */
    public final void onEndCardClick(View v) {
        if (listener != null) listener.controller.handleClick(listener.controller.endCardType==2?"endcard2_click":"endcard_click",null);
    }




    /**
     * Needs a non-empty URL, a context and an API invoker, otherwise it returns and leaves the
     * icon as laid out. The download is a Storage.downloadFile call with the URL under "file_url",
     * and ImageLoadCallback gets the icon view plus this container's own icon resource.
     */
    public final void fillIcon(String iconUrl) {
        try {
            if (bottomIconImage == null) return;
            if (TextUtils.isEmpty(iconUrl)) {
                return;
            }
            if (context == null) return;

            if (apiInvoker == null) return;

            Map<String, Object> param = new HashMap<>();
            param.put("file_url", iconUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = param;

            apiInvoker.invoke(config, new ImageLoadCallback(getContainerActivity(), bottomIconImage, null, R.mipmap.vallania_end_card_app_icon));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer2] fillIcon Failed: ", e));
        }
    }



    // endregion

    public final void showDisclaimer(AdResponse adResponse, View anchor) {
        // A tap while the popup is showing dismisses it; any other tap creates a fresh popup from
        // the current disclaimer anchored to the tapped view. Errors inside the try are swallowed.
        Disclaimer disclaimer = adResponse.getDisclaimer();
        try {
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss(); // 点击后关闭
            } else {
                disclaimerPopup = new DisclaimerPopup(disclaimer);
                disclaimerPopup.show(anchor);
            }
        } catch (Exception ignored) {
        }

    }

    // endregion

    // region Public API
    @Override
    public void setListener(EndCardListener listener) {
        // Must come before render for the template to receive this listener; the view handlers
        // pick it up at tap time either way.
        this.listener = listener;
    }

    @Override
    public View getLoadingContainer() {
        // Null until render has inflated a layout with view_loading_container.
        return loadingContainer;
    }

    @Override
    public Activity getContainerActivity() {
        return activity;
    }

    @Override
    public void destroy() {
        // Template and popup are released inside their own try, so a failure there is logged and
        // super.destroy still runs; a failing popup dismiss is ignored silently.
        try {
            try {
                if (template != null) {
                    template.destroy();
                    template = null;
                }
                try {
                    if (disclaimerPopup != null) {
                        disclaimerPopup.dismiss();
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer2] onDestroy Failed: " + e);
            }
            super.destroy();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer2] destroy Failed: ", e));
        }
    }
    // endregion
}
