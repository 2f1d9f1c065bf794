/*
 * Turns a parsed VAST ad and its bid response into a fullscreen ad entity made of ordered scenes.
 * mapToFullscreenAd walks the creatives in order. It sends linear creatives to the video mapper
 * and companion creatives to a mapper that picks one resource and builds an image or HTML scene.
 * An optional promoted app card is then appended after them. Each creative scene gets a per-index
 * creative config from the ad config and placement, narrowed by the small config mappers at the
 * end, and every creative scene shares the same redirection tracking list. A companion without
 * resources throws AdException, which aborts the whole mapping.
 */
package io.adn.sdk.internal.data.mapper

import io.adn.sdk.internal.di.modules.getSdkConfigsDataSource
import io.adn.sdk.internal.domain.constants.LayoutConfigDefaults
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.VideoPreloadStrategy
import io.adn.sdk.internal.domain.model.ad.AdCloseConfig
import io.adn.sdk.internal.domain.model.ad.AdConfig
import io.adn.sdk.internal.domain.model.ad.AdCreativeConfig
import io.adn.sdk.internal.domain.model.ad.AdCtaConfig
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.AdPrivacyConfig
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.AdStoreConfig
import io.adn.sdk.internal.domain.model.ad.BidResponse
import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.FullscreenAdSceneConfig
import io.adn.sdk.internal.domain.model.ad.HtmlContent
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.domain.model.ad.VastAdEntity
import io.adn.sdk.internal.domain.model.ad.VastCreative
import io.adn.sdk.internal.domain.model.ad.VastExtension
import io.adn.sdk.internal.domain.model.ad.VastResource
import io.adn.sdk.internal.domain.model.ad.mapToAdVideoTracking
import io.adn.sdk.internal.domain.model.ad.getCreativeConfigOrDefault
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * Scene indexes follow creative order. For example, three creatives plus an enabled card with a
 * promoted app give scenes 0 to 2 with isLastScene false and a card at index 3. Without the card,
 * scene 2 is marked last.
 */
@Suppress("MagicNumber")
internal fun VastAdEntity.mapToFullscreenAd(bidResponse: BidResponse): FullscreenAdEntity {
    val adConfig = bidResponse.adConfig
    val promotedApp = bidResponse.promotedApp
    val placement = bidResponse.placement

    // Looked up once, so every scene link carries the same redirection URLs; the list is empty
    // when no extension named "redirection" exists.
    val redirectionTrackingEvents = extensions.getRedirectionTracking()

    // The promoted app card is appended after the creatives, so it shifts the index of the last scene by one
    val hasPromotedAppCard = adConfig.promotedAppCardEnabled && promotedApp != null
    // This is -1 when there are no creatives, so no scene matches and the card step below appends
    // nothing.
    val lastCreativeIndex = creatives.lastIndex
    // With the card enabled, the comparison targets lastIndex + 1, an index no creative has, so no
    // creative scene is flagged as last.
    val fullscreenAdScenes = creatives
        .mapIndexed { index, element ->
            val isLastCreative = index == lastCreativeIndex + if (hasPromotedAppCard) 1 else 0
            when (element) {
                is VastCreative.Linear -> element.mapLinearCreative(
                    index = index,
                    redirectionTrackingEvents = redirectionTrackingEvents,
                    placement = placement,
                    promotedApp = promotedApp,
                    config = adConfig,
                    isLastCreative = isLastCreative,
                )
                is VastCreative.Companion -> element.mapCompanionCreative(
                    index = index,
                    redirectionTrackingEvents = redirectionTrackingEvents,
                    placement = placement,
                    promotedApp = promotedApp,
                    config = adConfig,
                    isLastCreative = isLastCreative,
                )
            }
        }
        .toMutableList()

    if (hasPromotedAppCard) {
        // The card borrows the last scene's link and CTA text; with no scenes, nothing is appended
        // even when the card is enabled.
        fullscreenAdScenes.lastOrNull()?.let {
            fullscreenAdScenes.add(
                mapPromotedAppCard(
                    index = lastCreativeIndex + 1,
                    promotedApp = promotedApp,
                    fallbackLink = it.link,
                    endCardCtaText = it.config.ctaConfig.text,
                    redirectionStrategy = adConfig.promotedAppCardRedirectionStrategy,
                    renderingMode = adConfig.endCardDisplayMode,
                ),
            )
        }
    }

    // Impression trackers come from the VAST entity, while extras and orientation come from the
    // bid response.
    return FullscreenAdEntity(
        placement = placement,
        scenes = fullscreenAdScenes,
        impressionTrackers = impressionTracking,
        extra = bidResponse.extras,
        orientation = bidResponse.orientation,
    )
}

/**
 * Linear creatives are never end cards; only HTML companions typed "end-card" are.
 */
private fun VastCreative.Linear.mapLinearCreative(
    index: Int,
    redirectionTrackingEvents: List<String>,
    placement: AdnAdPlacement,
    promotedApp: AdPromotedApp?,
    config: AdConfig,
    isLastCreative: Boolean,
): FullscreenAdScene.Video = FullscreenAdScene.Video(
    index = index,
    id = id,
    url = mediaFileUrl,
    preloadStrategy = VideoPreloadStrategy.from(deliveryMode),
    isMute = getSdkConfigsDataSource().adsMuted,
    link = AdLink.Fullscreen(
        clickThroughUrl = clickThroughUrl,
        clickTrackingUrls = clickTracking,
        redirectionTrackingUrls = redirectionTrackingEvents,
    ),
    promotedApp = promotedApp,
    config = getCreativeConfigOrDefault(config, placement, index).mapAdVideoConfig(),
    tracking = tracking.mapToAdVideoTracking(),
    isLastScene = isLastCreative,
)

/**
 * Picks one resource, and the resource kind then decides the scene type; the rendering mode only
 * reaches HTML scenes, because the image config always uses Push.
 */
private fun VastCreative.Companion.mapCompanionCreative(
    index: Int,
    redirectionTrackingEvents: List<String>,
    placement: AdnAdPlacement,
    promotedApp: AdPromotedApp?,
    config: AdConfig,
    isLastCreative: Boolean,
): FullscreenAdScene {
    // Runs first, so an empty resource list throws before any link or config is built.
    val highestPriorityResource = selectHighestPriorityResource(resources = this.resources)
    val creativeConfig = getCreativeConfigOrDefault(config, placement, index)
    val fullscreenAdLink = AdLink.Fullscreen(
        clickThroughUrl = clickThroughUrl,
        clickTrackingUrls = clickTracking,
        redirectionTrackingUrls = redirectionTrackingEvents,
    )
    // Exact, case-sensitive match; any other type renders with Push and is not treated as an end
    // card.
    val isEndCard = this.type == "end-card"
    val renderingMode = if (isEndCard) {
        config.endCardDisplayMode
    } else {
        DisplayMode.Push
    }

    return when (highestPriorityResource) {
        is VastResource.Image -> FullscreenAdScene.Image(
            index = index,
            id = id,
            url = highestPriorityResource.url,
            isLastScene = isLastCreative,
            link = fullscreenAdLink,
            promotedApp = promotedApp,
            config = creativeConfig.mapImageConfig(),
        )
        is VastResource.Html -> {
            // The chosen resource's markup is carried inline as embedded content rather than as a
            // URL.
            FullscreenAdScene.Html(
                index = index,
                id = id,
                content = HtmlContent.Embedded(
                    content = highestPriorityResource.content,
                ),
                isEndCard = isEndCard,
                isLastScene = isLastCreative,
                link = fullscreenAdLink,
                promotedApp = promotedApp,
                config = creativeConfig.mapHtmlConfig(renderingMode = renderingMode),
            )
        }
        is VastResource.IFrame -> FullscreenAdScene.Html(
            index = index,
            id = id,
            content = if (isEndCard) {
                // End-card iframes keep their URL as non-downloadable content flagged as
                // cacheable.
                HtmlContent.NonDownloadable(
                    url = highestPriorityResource.url,
                    cacheableData = true,
                )
            } else {
                // Iframes that are not end cards get downloadable content built from the same URL.
                HtmlContent.Downloadable(
                    url = highestPriorityResource.url,
                )
            },
            isEndCard = isEndCard,
            isLastScene = isLastCreative,
            link = fullscreenAdLink,
            promotedApp = promotedApp,
            config = creativeConfig.mapHtmlConfig(renderingMode = renderingMode),
        )
    }
}

/**
 * Builds the trailing card from the last scene's link and CTA text, using its own fixed config
 * instead of a per-index creative config.
 */
@Suppress("LongParameterList")
private fun mapPromotedAppCard(
    index: Int,
    promotedApp: AdPromotedApp,
    fallbackLink: AdLink.Fullscreen,
    endCardCtaText: String,
    redirectionStrategy: RedirectionStrategy,
    renderingMode: DisplayMode,
): FullscreenAdScene.PromotedAppCard = FullscreenAdScene.PromotedAppCard(
    index = index,
    promotedApp = promotedApp,
    link = fallbackLink,
    config = endCardCtaText.mapPromotedAppCardConfig(
        redirectionStrategy = redirectionStrategy,
        renderingMode = renderingMode,
    ),
)

/**
 * The lowest priority value wins, and ties keep the first resource in list order; for example,
 * priorities [2, 0, 1] pick the second resource. An empty list throws NoCompanionCreativesError.
 */
private fun selectHighestPriorityResource(resources: List<VastResource>): VastResource =
    resources.minByOrNull { it.priority } ?: throw AdException(
        error = AdError.NoCompanionCreativesError,
    )

/**
 * Only the first extension named exactly "redirection" is read; a missing extension or null
 * customEvents yields an empty list.
 */
private fun List<VastExtension>.getRedirectionTracking(): List<String> = this
    .find { extension -> extension.name == "redirection" }
    ?.customEvents.orEmpty()

/**
 * Video scenes always render with Push, and only this config carries the mute, auto-close and
 * progress settings.
 */
private fun AdCreativeConfig.mapAdVideoConfig(): FullscreenAdSceneConfig.Video =
    FullscreenAdSceneConfig.Video(
        closeConfig = closeConfig,
        privacyConfig = privacyConfig,
        storeConfig = storeOverlayConfig,
        ctaConfig = ctaConfig,
        redirectionStrategy = redirectionStrategy,
        renderingMode = DisplayMode.Push,
        muteConfig = muteConfig,
        autoCloseEnabled = autoCloseEnabled,
        progressConfig = progressbarConfig,
    )

/**
 * Images ignore the end-card display mode and get no loading strategy or loading card settings.
 */
private fun AdCreativeConfig.mapImageConfig(): FullscreenAdSceneConfig.Image =
    FullscreenAdSceneConfig.Image(
        closeConfig = closeConfig,
        privacyConfig = privacyConfig,
        storeConfig = storeOverlayConfig,
        ctaConfig = ctaConfig,
        renderingMode = DisplayMode.Push,
        redirectionStrategy = redirectionStrategy,
    )

/**
 * The rendering mode comes from the caller: the end-card display mode for end cards, Push
 * otherwise.
 */
private fun AdCreativeConfig.mapHtmlConfig(
    renderingMode: DisplayMode,
): FullscreenAdSceneConfig.Html =
    FullscreenAdSceneConfig.Html(
        closeConfig = closeConfig,
        privacyConfig = privacyConfig,
        storeConfig = storeOverlayConfig,
        ctaConfig = ctaConfig,
        redirectionStrategy = redirectionStrategy,
        renderingMode = renderingMode,
        loadingStrategy = loadingStrategy,
        loadingCardEnabled = loadingCardEnabled,
    )

/**
 * The receiver string becomes the CTA text. The close delay uses the promoted app card default,
 * and the privacy and store configs use their default constructors.
 */
private fun String.mapPromotedAppCardConfig(
    redirectionStrategy: RedirectionStrategy,
    renderingMode: DisplayMode,
) = FullscreenAdSceneConfig.PromotedAppCard(
    closeConfig = AdCloseConfig(
        delay = LayoutConfigDefaults.PROMOTED_APP_CARD_CLOSE_DELAY,
    ),
    ctaConfig = AdCtaConfig(
        text = this,
    ),
    redirectionStrategy = redirectionStrategy,
    privacyConfig = AdPrivacyConfig(),
    renderingMode = renderingMode,
    storeConfig = AdStoreConfig(),
)
