/*
 * Builds a full-screen native end card inside the hosting AdActivity from an AdResponse. render
 * inflates a portrait or landscape layout into the activity's root and looks up its views. It then
 * either hands the screen to an EndCardTemplate from EndCardTemplateFactory or fills the native
 * title, description, icon, image and call-to-action from the response's JSON body. Icon and CTA
 * taps go to the EndCardListener, while image, close and container taps go to that listener's
 * controller. setListener needs to run before render, because the template receives the listener
 * held at render time. destroy releases the template and disclaimer popup before the base
 * container's teardown.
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
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.base.network.bean.VideoResponse;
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

public final class EndCardNativeContainer extends BaseFullscreenContainer implements EndCardContainer {

    /**
     * Passed to the template factory and checked by fillImage and fillIcon; while it is null no
     * image download is started.
     */
    public AdFlowContext context;
    public EndCardTemplate template;
    public EndCardListener listener;
    public FrameLayout loadingContainer;
    public DisclaimerPopup disclaimerPopup;
    /**
     * When false, render skips the template factory and always shows and fills the native views.
     */
    public boolean useTemplate = true;

    /**
     * Parent view handed to the template factory; it is looked up again on each render.
     */
    public FrameLayout templateOverlay;

    /**
     * Large creative image; hidden when a template takes over, and its taps report the same end
     * card click as frameContainer.
     */
    public ImageView containerImage;
    public ImageView bottomIconImage;
    public View ctaView;
    public View frameContainer;

    public ImageView adIcon;
    public TextView title;
    public TextView description;
    public Button ctaButton;


    public EndCardNativeContainer(AdActivity activity) {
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
            // Clearing the root first means a repeated render replaces the previous end card
            // instead of stacking a second layout on top.
            rootLayout.removeAllViews();


            // 获取原生 View
            View contentView = null;
            // Any orientation value other than 2 falls back to the portrait layout, so an ort of 0
            // inflates the same layout as 1.
            switch (ort) {
                case 1:
                    contentView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                    break;
                case 2:
                    contentView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1_land_scape, null);
                    break;
                default:
                    contentView = activity.getLayoutInflater().inflate(R.layout.activity_zm_end_card1, null);
                    break;
            }

            // Inflating without a parent drops the layout root's own params, so addView applies
            // the FrameLayout defaults here.
            rootLayout.addView(contentView);

            // Each lookup yields null when the inflated layout lacks that id; the click and fill
            // code checks these fields for null before using them.
            templateOverlay = contentView.findViewById(R.id.template_overlay);
            containerImage = contentView.findViewById(R.id.endcard_container_img);
            bottomIconImage = contentView.findViewById(R.id.ed_bottom_icon_image);
            ctaView = contentView.findViewById(R.id.ctaView);
            frameContainer = contentView.findViewById(R.id.fra_container);

            adIcon = contentView.findViewById(R.id.ed_ad_icon);
            title = contentView.findViewById(R.id.title);
            description = contentView.findViewById(R.id.description);
            ctaButton = contentView.findViewById(R.id.cta_button);
            closeButton = contentView.findViewById(R.id.ad_close);
            loadingContainer = contentView.findViewById(R.id.view_loading_container);
            // closeButton is inherited from the base container; it is hidden here and only gets
            // its click handler later.
            if (closeButton !=null)
                closeButton.setVisibility(View.GONE);

            // A template from an earlier render is released before a new one replaces it.
            if (template != null) {
                template.destroy();
                template = null;
            }
            // The factory may return null, in which case the native views stay visible and are
            // filled further down.
            if (useTemplate) {
                // Create template
                template = EndCardTemplateFactory.create(ort,
                        adResponse, templateOverlay, apiInvoker, ctaView, context);

                // Register host listener
                if (template != null) {
                    // The listener captured here is whatever setListener stored before this
                    // render; a later setListener call does not reach this template through this
                    // line.
                    template.setListener(listener);
                    // Hiding the middle block, card view and creative image leaves the template
                    // overlay as the visible content.
                    View middleContainer = contentView.findViewById(R.id.container_end_card1_middle);
                    if (middleContainer != null) {
                        middleContainer.setVisibility(View.GONE);
                    }
                    View cardView = contentView.findViewById(R.id.card_view);
                    if (cardView != null) {
                        cardView.setVisibility(View.GONE);
                    }
                    if (containerImage != null) {
                        containerImage.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [EndCardNativeContainer] initViews Failed: ", e)
            );
            // Rethrowing stops render here, so disclaimer, click and data setup never run on a
            // half-built layout.
            throw e;
        }

        // 3. 设置数据（直接从 AdResponse 读取）
        initDisclaimer(adResponse);
        // Disclaimer and click wiring run whether or not a template was created, and
        // initDisclaimer searches the activity root, so it has to follow the addView above.
        setupClickListeners();

        // Native views are filled only when no template is shown
        if (template == null) {
            try {
                JSONObject bodyObj = adResponse.getJsonBody();
                // Stays empty when the body is null, so the CTA button keeps the text from the
                // layout.
                String ctaText = "";
                if (bodyObj != null) {

                    // optString returns an empty string for missing keys, so the emptiness checks
                    // below leave the layout's default text in place.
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

                    fillIcon(ad_icon_url);

                    String ad_image_url;
                    Companion companion = null;
                    // The companion's static resource wins over the body's image_url: a video
                    // response with a companion uses the companion URL even if image_url is also
                    // present.
                    VideoResponse videoResponse = adResponse.getVideoResponse();
                    if (videoResponse != null) {
                        companion = videoResponse.getCompanion();
                    }
                    if (companion != null) {
                        ad_image_url = companion.getStaticResource();
                    } else {
                        ad_image_url = bodyObj.optString("image_url");
                    }
                    fillImage(ad_image_url);
                } else {
                    // With no body there is no icon URL to load, so the bottom icon is hidden
                    // rather than left showing its default.
                    if (bottomIconImage != null) {
                        bottomIconImage.setVisibility(View.GONE);
                    }
                }

                if (ctaButton != null && !TextUtils.isEmpty(ctaText)) {
                    ctaButton.setText(ctaText);
                }
            } catch (Exception e) {
                // Data errors are logged but not rethrown, so the end card still displays with
                // whatever was filled before the failure.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer] assembleEndCardInfo Failed: ", e));
            }
        }
    }




    // region Configuration
    public final void initDisclaimer(AdResponse adResponse) {
        // Shows the disclaimer entry only when the global disclaimer switch equals 1 and the ad is
        // an interstitial video or reward ad carrying a disclaimer; otherwise the menu keeps its
        // layout visibility. It searches the activity root, so it only finds views after render
        // has added the layout.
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
                    // Grey text for portrait and any non-landscape value, white when ort is 2.
                    int color = Color.parseColor("#8C8C8C");
                    if (adResponse.getOrt()== 2){
                        color = Color.WHITE;
                    }
                    disclaimerLayout.bind(activity.rootLayout, adResponse.getDisclaimer().title, adResponse.getDisclaimer().text, color);
                }
                if (disclaimerMenu != null) {
                    disclaimerMenu.setVisibility(View.VISIBLE);
                    // Each tap goes through showDisclaimer, which toggles the popup open and
                    // closed.
                    disclaimerMenu.setOnClickListener(v -> showDisclaimer(adResponse,v));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer] initDisclaimer Failed: ", e));
        }
    }

    // region Click Listeners
    public final void setupClickListeners() {
        // Binds each handler only when its view exists in the inflated layout. The lambdas read
        // listener at tap time, so a listener set after render still receives icon and CTA taps.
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
            if (containerImage != null) {
                // Image and container taps both report the same end card click event through the
                // controller.
                ClickListenerHelper.bindClick(this::onImageClick,containerImage);
            }
            if (frameContainer != null) {
                ClickListenerHelper.bindClick(this::onContainerClick,frameContainer);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer] setupClickListeners Failed: ", e));
        }
    }

    /**
     * Closing is delegated to the listener's controller; with no listener the tap does nothing.
     */
    public final void onCloseClick(View v) {
        if (listener != null) listener.controller.close();

    }
    /**
     * The event name follows the controller's end card type: type 2 reports "endcard2_click", any
     * other value reports "endcard_click".
     */
    public final void onImageClick(View v) {
        if (listener != null) listener.controller.handleClick(listener.controller.endCardType == 2 ? "endcard2_click" : "endcard_click",null);
    }

    public final void onContainerClick(View v) {
        if (listener != null) listener.controller.handleClick(listener.controller.endCardType==2?"endcard2_click":"endcard_click",null);
    }


    /**
     * An empty URL sets the bundled placeholder at once with no network request, while a missing
     * context or API invoker leaves the image untouched. Otherwise the download goes through the
     * API invoker as a Storage.downloadFile call with the URL under "file_url", and
     * ImageLoadCallback receives the target view and the same placeholder resource.
     */
    public final void fillImage(String imgUrl) {
        try {
            if (containerImage == null) return;
            if (TextUtils.isEmpty(imgUrl)) {
                containerImage.setImageResource(R.mipmap.endcard_img);
                return;
            }
            if (context == null) return;

            if (apiInvoker == null) return;

            Map<String, Object> param = new HashMap<>();
            param.put("file_url", imgUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = param;

            apiInvoker.invoke(config, new ImageLoadCallback(getContainerActivity(), containerImage, null, R.mipmap.endcard_img));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer] fillImage Failed: ", e));
        }
    }

    /**
     * Unlike fillImage, an empty URL leaves the icon as the layout shows it instead of setting a
     * placeholder; downloads follow the same path with the icon's own fallback resource.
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

            apiInvoker.invoke(config, new ImageLoadCallback(getContainerActivity(), bottomIconImage, null, R.mipmap.vallania_end_card_app_icon_b));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer] fillIcon Failed: ", e));
        }
    }



    // endregion

    public final void showDisclaimer(AdResponse adResponse, View anchor) {
        // Toggles the popup: a tap while it is showing dismisses it, and any other tap builds a
        // new popup from the response's current disclaimer anchored to the tapped view. Errors
        // inside the try are swallowed and do not propagate out of the click handler.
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
        // Call before render so the template also receives this listener; the view handlers pick
        // it up at tap time either way.
        this.listener = listener;
    }

    @Override
    public View getLoadingContainer() {
        // Null until render has inflated a layout containing view_loading_container.
        return loadingContainer;
    }

    @Override
    public Activity getContainerActivity() {
        return activity;
    }

    @Override
    public void destroy() {
        // Template and popup are released first inside their own try, so a failure there is logged
        // and the base container's teardown still runs; a failing popup dismiss is ignored
        // silently.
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
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] onDestroy Failed: " + e);
            }
            super.destroy();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [EndCardNativeContainer] destroy Failed: ", e));
        }
    }
    // endregion
}
