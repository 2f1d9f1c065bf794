/*
 * Data model of a parsed bid response and its layout settings. Nearly every layout setting has a
 * default from LayoutConfigDefaults, so a config built without a value takes that default.
 * getCreativeConfigOrDefault picks the card at a creative's index and, when there is none, builds
 * defaults whose close delay depends on placement and index. For example, with two cards, index 3
 * finds no card and gives AdCreativeConfig(id = 3) with LayoutConfigDefaults.closeDelay(placement,
 * 3) as its delay; a negative index also finds no card. FullscreenAdSceneConfig then gives each
 * scene kind its own data class holding the shared settings plus its own.
 */
package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.domain.constants.LayoutConfigDefaults
import io.adn.sdk.internal.domain.model.ui.CloseButtonType
import io.adn.sdk.internal.domain.model.ui.LayoutPosition
import io.adn.sdk.publisher.AdnAdPlacement

/** A bid response as the SDK reads it: the won placement, its markup (VAST) and its layout config. */
data class BidResponse(
    val placement: AdnAdPlacement,
    val adm: String,
    val adConfig: AdConfig,
    val promotedApp: AdPromotedApp?,
    val orientation: AdOrientation?,
    val extras: BidExtra,
)

/**
 * Every field may be null, so readers must cope with a response that lacks any of them.
 */
data class BidExtra(
    val id: String?,
    val placementId: String?,
    val price: Double?,
    val creativeId: String?,
    val campaignId: String?,
)

/** The layout of every creative (cards, by creative index) and of the promoted app card. */
data class AdConfig(
    val cards: List<AdCreativeConfig> = emptyList(),
    val endCardDisplayMode: DisplayMode = LayoutConfigDefaults.END_CARD_DISPLAY_MODE,
    val promotedAppCardEnabled: Boolean = LayoutConfigDefaults.PROMOTED_APP_CARD_ENABLED,
    val promotedAppCardRedirectionStrategy: RedirectionStrategy = LayoutConfigDefaults.PROMOTED_APP_CARD_REDIRECTION_STRATEGY,
)

/**
 * A default may use an earlier parameter, so loadingStrategy follows id: AdCreativeConfig(id = 2)
 * gets LayoutConfigDefaults.loadingStrategy(2) unless a strategy is passed.
 */
data class AdCreativeConfig(
    val id: Int,
    val adCardEnabled: Boolean = true,
    val closeConfig: AdCloseConfig = AdCloseConfig(),
    val muteConfig: AdMuteConfig = AdMuteConfig(),
    val privacyConfig: AdPrivacyConfig = AdPrivacyConfig(),
    val ctaConfig: AdCtaConfig = AdCtaConfig(),
    val progressbarConfig: AdProgressConfig = AdProgressConfig(),
    val storeOverlayConfig: AdStoreConfig = AdStoreConfig(),
    val redirectionStrategy: RedirectionStrategy = LayoutConfigDefaults.REDIRECTION_STRATEGY,
    val loadingStrategy: LoadingStrategy = LayoutConfigDefaults.loadingStrategy(id),
    val lastCloseEndCardEnabled: Boolean = false,
    val autoCloseEnabled: Boolean = LayoutConfigDefaults.AUTO_CLOSE_ENABLED,
    val loadingCardEnabled: Boolean = LayoutConfigDefaults.LOADING_CARD_ENABLED,
)

/** [delay] in seconds before the close control works; [clickableRatio] of it takes the tap. */
data class AdCloseConfig(
    val type: CloseButtonType = LayoutConfigDefaults.CLOSE_TYPE,
    val delay: Int = LayoutConfigDefaults.CLOSE_DELAY,
    val clickableRatio: Float = LayoutConfigDefaults.CLOSE_CLICK_RATIO,
    val position: LayoutPosition = LayoutConfigDefaults.CLOSE_POSITION,
    val size: Int = LayoutConfigDefaults.BUTTON_SIZE,
    val color: Int = LayoutConfigDefaults.BUTTON_COLOR,
)

/**
 * Size and color share the BUTTON_SIZE and BUTTON_COLOR defaults with the close button.
 */
data class AdMuteConfig(
    val enabled: Boolean = LayoutConfigDefaults.MUTE_ENABLED,
    val position: LayoutPosition = LayoutConfigDefaults.MUTE_POSITION,
    val size: Int = LayoutConfigDefaults.BUTTON_SIZE,
    val color: Int = LayoutConfigDefaults.BUTTON_COLOR,
)

/**
 * Keeps its own size default, PRIVACY_SIZE, but shares the button color.
 */
data class AdPrivacyConfig(
    val enabled: Boolean = LayoutConfigDefaults.PRIVACY_ENABLED,
    val position: LayoutPosition = LayoutConfigDefaults.PRIVACY_POSITION,
    val size: Int = LayoutConfigDefaults.PRIVACY_SIZE,
    val color: Int = LayoutConfigDefaults.BUTTON_COLOR,
)

/**
 * size defaults to the text size constant and color to the button color, while textColor colors
 * the text.
 */
data class AdCtaConfig(
    val enabled: Boolean = LayoutConfigDefaults.CTA_ENABLED,
    val text: String = LayoutConfigDefaults.CTA_TEXT,
    val textColor: Int = LayoutConfigDefaults.CTA_TEXT_COLOR,
    val position: LayoutPosition = LayoutConfigDefaults.CTA_POSITION,
    val size: Int = LayoutConfigDefaults.CTA_TEXT_SIZE,
    val color: Int = LayoutConfigDefaults.CTA_BUTTON_COLOR,
)

data class AdProgressConfig(
    val enabled: Boolean = LayoutConfigDefaults.PROGRESS_BAR_ENABLED,
    val position: LayoutPosition = LayoutConfigDefaults.PROGRESS_BAR_POSITION,
    val color: Int = LayoutConfigDefaults.PROGRESS_BAR_COLOR,
)

/** The store overlay: shown after [delay] seconds when [enabled]; [dismissable] lets the user close it. */
data class AdStoreConfig(
    val enabled: Boolean = false,
    val delay: Double = LayoutConfigDefaults.STORE_OVERLAY_DELAY,
    val dismissable: Boolean = LayoutConfigDefaults.STORE_DISMISSABLE,
)

/**
 * Every field may be null; the response may give a promoted app without icon, name or description.
 */
data class AdPromotedApp(
    val iconUrl: String?,
    val name: String?,
    val description: String?,
)

/** A creative's config, or the defaults of its placement and index when the response has none. */
fun getCreativeConfigOrDefault(config: AdConfig, placement: AdnAdPlacement, index: Int): AdCreativeConfig =
    config.cards.getOrNull(index)
        ?: AdCreativeConfig(id = index, closeConfig = AdCloseConfig(delay = LayoutConfigDefaults.closeDelay(placement, index)))

/** A scene's config, one subtype per scene kind. */
sealed interface FullscreenAdSceneConfig {
    // These six settings exist on every scene kind, so code holding only the interface can read
    // them without checking the subtype.
    val closeConfig: AdCloseConfig
    val privacyConfig: AdPrivacyConfig
    val storeConfig: AdStoreConfig
    val ctaConfig: AdCtaConfig
    val redirectionStrategy: RedirectionStrategy
    val renderingMode: DisplayMode

    // Adds the video-only mute, auto close and progress settings.
    data class Video(
        override val closeConfig: AdCloseConfig,
        override val privacyConfig: AdPrivacyConfig,
        override val storeConfig: AdStoreConfig,
        override val ctaConfig: AdCtaConfig,
        override val redirectionStrategy: RedirectionStrategy,
        override val renderingMode: DisplayMode,
        val muteConfig: AdMuteConfig,
        val autoCloseEnabled: Boolean,
        val progressConfig: AdProgressConfig,
    ) : FullscreenAdSceneConfig

    // Parameters are declared in a different order than in Video (rendering mode before
    // redirection), so positional construction or destructuring differs between subtypes; named
    // arguments avoid mixing them up.
    data class Image(
        override val closeConfig: AdCloseConfig,
        override val privacyConfig: AdPrivacyConfig,
        override val storeConfig: AdStoreConfig,
        override val ctaConfig: AdCtaConfig,
        override val renderingMode: DisplayMode,
        override val redirectionStrategy: RedirectionStrategy,
    ) : FullscreenAdSceneConfig

    // Adds the loading strategy and loading card flag that only HTML scenes carry.
    data class Html(
        override val closeConfig: AdCloseConfig,
        override val privacyConfig: AdPrivacyConfig,
        override val storeConfig: AdStoreConfig,
        override val ctaConfig: AdCtaConfig,
        override val redirectionStrategy: RedirectionStrategy,
        override val renderingMode: DisplayMode,
        val loadingStrategy: LoadingStrategy,
        val loadingCardEnabled: Boolean,
    ) : FullscreenAdSceneConfig

    // Has no mute, progress or loading settings, and its own parameter order again.
    data class PromotedAppCard(
        override val closeConfig: AdCloseConfig,
        override val ctaConfig: AdCtaConfig,
        override val redirectionStrategy: RedirectionStrategy,
        override val privacyConfig: AdPrivacyConfig,
        override val renderingMode: DisplayMode,
        override val storeConfig: AdStoreConfig,
    ) : FullscreenAdSceneConfig
}
