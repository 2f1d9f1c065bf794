/*
 * Converts domain fullscreen ad scenes into Compose UI state, with one mapper for each scene type,
 * and also builds click records and activity orientation values. Each scene mapper copies the
 * scene's uuid and config, takes the close config from that config, and picks an icon by whether
 * the scene is last. Except for HTML, each also reduces the redirection strategy to one enabled
 * flag. Promoted-app data goes through mapToPromotedAppUiState. The functions keep no state and
 * can be called in any order.
 */
package io.adn.sdk.internal.ui.fullscreen.mapper

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.ui.graphics.Color

import io.adn.sdk.R
import io.adn.sdk.internal.domain.model.ad.AdOrientation
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.ClickCoordinates
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdSceneUiState
import io.adn.sdk.internal.ui.fullscreen.model.PromotedAppUiState
import io.adn.sdk.publisher.AdnClickElement

/**
 * An image scene may have no promoted app, in which case its UI state holds null rather than an
 * empty PromotedAppUiState.
 */
internal fun mapToFullscreenImageSceneUiState(scene: FullscreenAdScene.Image) =
    FullscreenAdSceneUiState.Image(
        uuid = scene.uuid,
        promotedAppUiState = scene.promotedApp?.let { mapToPromotedAppUiState(it) },
        effectiveCloseConfig = scene.config.closeConfig,
        effectiveCloseIcon = mapCloseIcon(scene.isLastScene),
        isRedirectionEnabled = mapRedirectionStrategy(scene.config.redirectionStrategy),
        config = scene.config
    )

/**
 * Unlike the other scenes, the card always has a promoted app and gets a background color: black
 * at 0.7 alpha in BlurOverlay mode, and a fixed color in every other mode.
 */
internal fun mapToFullscreenPromotedAppCardUiState(scene: FullscreenAdScene.PromotedAppCard) =
    FullscreenAdSceneUiState.PromotedAppCard(
        uuid = scene.uuid,
        promotedAppUiState = mapToPromotedAppUiState(scene.promotedApp),
        effectiveCloseConfig = scene.config.closeConfig,
        effectiveCloseIcon = mapCloseIcon(scene.isLastScene),
        backgroundColor = if (scene.config.renderingMode == DisplayMode.BlurOverlay) Color.Black.copy(alpha = 0.7f) else Color(0xF2353935),
        isRedirectionEnabled = mapRedirectionStrategy(scene.config.redirectionStrategy),
        config = scene.config
    )

internal fun mapToFullscreenVideoSceneUiState(scene: FullscreenAdScene.Video) =
    FullscreenAdSceneUiState.Video(
        uuid = scene.uuid,
        promotedAppUiState = scene.promotedApp?.let { mapToPromotedAppUiState(it) },
        effectiveCloseConfig = scene.config.closeConfig,
        effectiveCloseIcon = mapCloseIcon(scene.isLastScene),
        isRedirectionEnabled = mapRedirectionStrategy(scene.config.redirectionStrategy),
        isMute = scene.isMute,
        config = scene.config
    )

/**
 * HTML scenes get no redirection flag, so their redirection strategy is left only inside config.
 */
internal fun mapToFullscreenHtmlSceneUiState(scene: FullscreenAdScene.Html) =
    FullscreenAdSceneUiState.Html(
        uuid = scene.uuid,
        promotedAppUiState = scene.promotedApp?.let { mapToPromotedAppUiState(it) },
        effectiveCloseConfig = scene.config.closeConfig,
        effectiveCloseIcon = mapCloseIcon(scene.isLastScene),
        config = scene.config
    )

/**
 * Only DisableAll turns redirection off, and every other strategy maps to true.
 */
private fun mapRedirectionStrategy(redirectionStrategy: RedirectionStrategy): Boolean =
    redirectionStrategy != RedirectionStrategy.DisableAll

/**
 * The last scene shows a close icon, and earlier scenes show a skip icon.
 */
private fun mapCloseIcon(isLastScene: Boolean) =
    if (isLastScene) R.drawable.adn_ic_close else R.drawable.adn_ic_skip

/**
 * file is always null here, so icon() falls back to iconUrl.
 */
internal fun mapToPromotedAppUiState(promotedApp: AdPromotedApp) =
    PromotedAppUiState(
        file = null,
        iconUrl = promotedApp.iconUrl,
        name = promotedApp.name,
        description = promotedApp.description
    )

/**
 * dwellTime is the milliseconds since showTime, for example shown at 1000 and clicked at 4500
 * gives 3500. A null showTime gives a null dwellTime, and a null clickPosition gives null
 * coordinates.
 */
internal fun mapToClickData(
    assetId: String?,
    assetType: String?,
    element: AdnClickElement,
    clickPosition: ClickPosition?,
    isAutomatic: Boolean = false,
    isExternalRedirection: Boolean = true,
    showTime: Long?
) = ClickData(
    assetId = assetId,
    assetType = assetType,
    isAutomatic = isAutomatic,
    element = element,
    clickCoordinates = clickPosition?.let {
        ClickCoordinates(
            x = clickPosition.x,
            y = clickPosition.y
        )
    },
    isExternalRedirection = isExternalRedirection,
    dwellTime = showTime?.let { System.currentTimeMillis() - it }
)

/**
 * A null orientation keeps whatever the activity already requested, so the caller can apply the
 * result unchanged.
 */
internal fun mapToActivityOrientation(activity: Activity, orientation: AdOrientation?) = when (orientation) {
    AdOrientation.Portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    AdOrientation.Landscape -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    null -> activity.requestedOrientation
}
