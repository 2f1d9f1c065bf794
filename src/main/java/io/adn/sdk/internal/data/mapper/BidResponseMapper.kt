/*
 * Turns a bidder response DTO, whose layout settings arrive as short string codes, into the domain
 * BidResponse. mapToBidResponse is the entry point: it hands the config to toAdConfig, which
 * builds one AdCreativeConfig per creative entry through per-section helpers (close, mute,
 * privacy, CTA, progress bar, store overlay). Those helpers decode each field with small String?
 * decoders at the bottom of the file. Every decoder returns null for a missing or unrecognised
 * code and the call site supplies the fallback with the elvis operator, so one bad field never
 * aborts the mapping.
 */
package io.adn.sdk.internal.data.mapper

import android.graphics.Color
import io.adn.sdk.internal.data.dto.AdConfigDto
import io.adn.sdk.internal.data.dto.BidResponseDto
import io.adn.sdk.internal.data.dto.CreativeConfigDto
import io.adn.sdk.internal.data.dto.PromotedAppDto
import io.adn.sdk.internal.domain.constants.LayoutConfigDefaults
import io.adn.sdk.internal.domain.model.ad.AdCloseConfig
import io.adn.sdk.internal.domain.model.ad.AdConfig
import io.adn.sdk.internal.domain.model.ad.AdCreativeConfig
import io.adn.sdk.internal.domain.model.ad.AdCtaConfig
import io.adn.sdk.internal.domain.model.ad.AdMuteConfig
import io.adn.sdk.internal.domain.model.ad.AdOrientation
import io.adn.sdk.internal.domain.model.ad.AdPrivacyConfig
import io.adn.sdk.internal.domain.model.ad.AdProgressConfig
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.AdStoreConfig
import io.adn.sdk.internal.domain.model.ad.BidExtra
import io.adn.sdk.internal.domain.model.ad.BidResponse
import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.LoadingStrategy
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.domain.model.ui.CloseButtonType
import io.adn.sdk.internal.domain.model.ui.LayoutPosition
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * Maps the bidder [BidResponseDto] into the SDK domain model [BidResponse] which the rest of
 * the SDK uses. Missing or unknown server values fall back to [LayoutConfigDefaults] or fixed
 * defaults.
 */
internal fun mapToBidResponse(placement: AdnAdPlacement, dto: BidResponseDto): BidResponse =
    BidResponse(
        placement = placement,
        adm = dto.adm,
        adConfig = toAdConfig(placement, dto.adc, dto.promotedApp),
        promotedApp = dto.promotedApp.toPromotedApp(),
        orientation = dto.sor.toAdOrientation(),
        extras = dto.toBidExtra(),
    )

/**
 * Copies identifiers and price unchanged; bi becomes placementId, crid the creative id and cid the
 * campaign id.
 */
private fun BidResponseDto.toBidExtra(): BidExtra = BidExtra(
    id = id,
    placementId = bi,
    price = price,
    creativeId = crid,
    campaignId = cid,
)

/**
 * Each creative's list position becomes its id and also feeds the index-dependent fallbacks for
 * close delay and loading strategy, so reordering the server list changes both; for example three
 * entries give ids 0, 1 and 2, and only id 0 reads its own loading code.
 */
private fun toAdConfig(
    placement: AdnAdPlacement,
    adConfig: AdConfigDto?,
    promotedApp: PromotedAppDto?,
): AdConfig {
    // orEmpty makes a null adConfig or a null creative list produce zero cards instead of failing;
    // the CTA text comes from the promoted app, so every card gets the same text.
    val cards = adConfig?.s.orEmpty().mapIndexed { index, dto ->
        AdCreativeConfig(
            id = index,
            adCardEnabled = dto.ac.mapBoolean() ?: true,
            closeConfig = dto.toCloseData(LayoutConfigDefaults.closeDelay(placement, index)),
            muteConfig = dto.toMuteData(),
            privacyConfig = dto.toPrivacyData(),
            ctaConfig = dto.toCtaData(promotedApp?.ctaText),
            progressbarConfig = dto.toMediaProgressData(),
            storeOverlayConfig = dto.toAdStoreData(),
            redirectionStrategy = dto.rs.mapRedirectionStrategy() ?: LayoutConfigDefaults.REDIRECTION_STRATEGY,
            loadingStrategy = dto.als.mapLoadingStrategy(index) ?: LayoutConfigDefaults.loadingStrategy(index),
            lastCloseEndCardEnabled = dto.lce.mapBoolean() ?: false,
        )
    }
    // The promoted app card stays off unless ece is "1", and its click strategy uses
    // mapClickStrategy, whose codes differ from the per-card redirection codes.
    return AdConfig(
        cards = cards,
        endCardDisplayMode = adConfig?.ecdm.mapDisplayMode() ?: LayoutConfigDefaults.END_CARD_DISPLAY_MODE,
        promotedAppCardEnabled = adConfig?.ece.mapBoolean() ?: false,
        promotedAppCardRedirectionStrategy =
            adConfig?.eccs.mapClickStrategy() ?: LayoutConfigDefaults.PROMOTED_APP_CARD_REDIRECTION_STRATEGY,
    )
}

/**
 * The caller computes defaultDelay from placement and card index; cbde is parsed as an integer, so
 * a value like "2.5" or "" falls back to that default.
 */
private fun CreativeConfigDto.toCloseData(defaultDelay: Int): AdCloseConfig =
    AdCloseConfig(
        type = cbt.mapCloseType() ?: LayoutConfigDefaults.CLOSE_TYPE,
        delay = cbde?.toIntOrNull() ?: defaultDelay,
        clickableRatio = cbcr?.toFloatOrNull() ?: LayoutConfigDefaults.CLOSE_CLICK_RATIO,
        position = cbp.mapPosition() ?: LayoutConfigDefaults.CLOSE_POSITION,
        size = cbs.size() ?: LayoutConfigDefaults.BUTTON_SIZE,
        color = cbc.color() ?: Color.BLACK,
    )

/**
 * The mute button is always enabled; only position, size and colour come from the server.
 */
private fun CreativeConfigDto.toMuteData(): AdMuteConfig = AdMuteConfig(
    enabled = true,
    position = mbp.mapPosition() ?: LayoutConfigDefaults.MUTE_POSITION,
    size = mbs.size() ?: LayoutConfigDefaults.BUTTON_SIZE,
    color = mbc.color() ?: Color.BLACK,
)

/**
 * Like the mute button, always enabled, but with its own size fallback, PRIVACY_SIZE.
 */
private fun CreativeConfigDto.toPrivacyData(): AdPrivacyConfig = AdPrivacyConfig(
    enabled = true,
    position = prbp.mapPosition() ?: LayoutConfigDefaults.PRIVACY_POSITION,
    size = prbs.size() ?: LayoutConfigDefaults.PRIVACY_SIZE,
    color = prbc.color() ?: Color.BLACK,
)

/**
 * The CTA stays disabled unless ctabe is "1"; an empty text falls back to CTA_TEXT, but a
 * whitespace-only text such as " " is kept, unlike the promoted app description, which is checked
 * with isNotBlank.
 */
private fun CreativeConfigDto.toCtaData(promotedAppCtaText: String?): AdCtaConfig = AdCtaConfig(
    enabled = ctabe.mapBoolean() ?: false,
    text = promotedAppCtaText?.takeIf { it.isNotEmpty() } ?: LayoutConfigDefaults.CTA_TEXT,
    textColor = ctatc.color() ?: Color.WHITE,
    position = ctabp.mapPosition() ?: LayoutConfigDefaults.CTA_POSITION,
    size = ctabs.size() ?: LayoutConfigDefaults.CTA_TEXT_SIZE,
    color = ctabc.color() ?: LayoutConfigDefaults.CTA_BUTTON_COLOR,
)

/**
 * The progress bar is on unless pbe is "0"; its position uses the two-value decoder, so codes "2"
 * and "3" fall back to PROGRESS_BAR_POSITION.
 */
private fun CreativeConfigDto.toMediaProgressData() = AdProgressConfig(
    enabled = pbe.mapBoolean() ?: true,
    position = pbp.mapProgressBarPosition() ?: LayoutConfigDefaults.PROGRESS_BAR_POSITION,
    color = pbc.color() ?: Color.RED,
)

private fun CreativeConfigDto.toAdStoreData(): AdStoreConfig {
    // -1.0 stands for "no duration" when the field is missing or not a number, so enabled
    // below comes out false.
    val duration = skbdd?.toDoubleOrNull() ?: LayoutConfigDefaults.STORE_OVERLAY_DELAY
    // For example skbdd "3" gives delay 3.0 and enabled true, while "-1" gives enabled false;
    // dismissable stays true unless skbs is "0".
    return AdStoreConfig(
        delay = duration,
        dismissable = skbs.mapBoolean() ?: true,
        // A missing or negative duration leaves the skip button inactive.
        enabled = duration >= 0,
    )
}

/**
 * Yields null for a null DTO and also when both name and icon are missing, so a promoted app with
 * only a description is dropped.
 */
private fun PromotedAppDto?.toPromotedApp(): AdPromotedApp? {
    val info = this?.takeIf { it.name != null || it.icon != null } ?: return null
    return AdPromotedApp(
        iconUrl = info.icon,
        name = info.name,
        description = info.description?.takeIf { it.isNotBlank() } ?: LayoutConfigDefaults.PROMOTED_APP_DESC,
    )
}

/**
 * Any other value, including null, leaves the orientation null.
 */
private fun String?.toAdOrientation(): AdOrientation? = when (this) {
    "0" -> AdOrientation.Portrait
    "1" -> AdOrientation.Landscape
    else -> null
}

// Size codes for the close, mute, privacy and CTA buttons.
private fun String?.size(): Int? = when (this) {
    "0" -> 22
    "1" -> 26
    "2" -> 29
    else -> null
}

/**
 * Per-card redirection codes: "0" keeps all redirections, "1" only on click, "2" disables all.
 */
private fun String?.mapRedirectionStrategy(): RedirectionStrategy? = when (this) {
    "0" -> RedirectionStrategy.KeepAll
    "1" -> RedirectionStrategy.OnlyClick
    "2" -> RedirectionStrategy.DisableAll
    else -> null
}

// Only the first creative honours the server value; later creatives always download only.
private fun String?.mapLoadingStrategy(index: Int): LoadingStrategy? = if (index == 0) {
    // For the first card an unknown code returns null, so the caller falls back to
    // LayoutConfigDefaults.loadingStrategy(0).
    when (this) {
        "0" -> LoadingStrategy.DownloadAndPreload
        "1" -> LoadingStrategy.DownloadOnly
        else -> null
    }
} else {
    // Because this branch is non-null, the LayoutConfigDefaults fallback at the call site is never
    // reached for later cards.
    LoadingStrategy.DownloadOnly
}

/**
 * An unknown code falls back to LayoutConfigDefaults.END_CARD_DISPLAY_MODE at the call site.
 */
private fun String?.mapDisplayMode(): DisplayMode? = when (this) {
    "0" -> DisplayMode.Overlay
    "1" -> DisplayMode.Push
    "2" -> DisplayMode.BlurOverlay
    else -> null
}

// Promoted app card click strategy.
private fun String?.mapClickStrategy(): RedirectionStrategy? = when (this) {
    "0" -> RedirectionStrategy.DisableAll
    "1" -> RedirectionStrategy.KeepAll
    else -> null
}

// Returns null when unknown so the caller falls back to LayoutConfigDefaults.CLOSE_TYPE.
private fun String?.mapCloseType(): CloseButtonType? = when (this) {
    "0" -> CloseButtonType.ProgressbarWithClose
    "1" -> CloseButtonType.CountdownWithClose
    "2" -> CloseButtonType.SimpleCross
    else -> null
}

/**
 * Shared by the close, mute, privacy and CTA buttons; codes follow reading order, top row first,
 * then left before right.
 */
private fun String?.mapPosition(): LayoutPosition? = when (this) {
    "0" -> LayoutPosition.TopLeft
    "1" -> LayoutPosition.TopRight
    "2" -> LayoutPosition.BottomLeft
    "3" -> LayoutPosition.BottomRight
    else -> null
}

// Different from mapPosition(): 0 -> TopLeft, 1 -> BottomLeft, anything else -> null.
private fun String?.mapProgressBarPosition(): LayoutPosition? = when (this) {
    "0" -> LayoutPosition.TopLeft
    "1" -> LayoutPosition.BottomLeft
    else -> null
}

// Maps "0"/"1" flags to Boolean.
private fun String?.mapBoolean(): Boolean? = when (this) {
    "0" -> false
    "1" -> true
    else -> null
}

/**
 * Accepts whatever Color.parseColor accepts, such as "#RRGGBB" and "#AARRGGBB"; for example
 * "#FF0000" yields opaque red, 0xFFFF0000.
 */
private fun String?.color(): Int? {
    // A null value returns early, so parseColor is never called with null.
    val raw = this ?: return null
    // Unparseable colours map to null instead of failing the whole response.
    return runCatching { Color.parseColor(raw) }.getOrNull()
}
