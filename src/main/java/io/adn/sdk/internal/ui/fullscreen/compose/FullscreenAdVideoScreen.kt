/*
 * Renders a fullscreen video ad as layers stacked in one Box: a player, an optional tap-capture
 * layer, then control overlays, each declared later drawing above those before it. Screen data
 * comes from the view model's uiState flow, while player callbacks both update local Compose state
 * (playing flag, mute, progress) and forward the same events to the view model. A local file takes
 * precedence over a streaming URL, and if neither is set no player is drawn but the overlays still
 * are. Each overlay helper returns a function that is invoked with this Box scope. The close
 * button is always added last, so it sits on top.
 */
package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.common.design.compose.closeButton
import io.adn.sdk.internal.ui.common.design.compose.ctaButton
import io.adn.sdk.internal.ui.common.design.compose.ExoVideoPlayer
import io.adn.sdk.internal.ui.common.design.compose.muteButton
import io.adn.sdk.internal.ui.common.design.compose.privacyButton
import io.adn.sdk.internal.ui.common.design.compose.storeOverlay
import io.adn.sdk.internal.ui.common.design.compose.StreamingVideoPlayer
import io.adn.sdk.internal.ui.common.design.compose.videoProgressBar
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.utils.clickWithCoordinates
import io.adn.sdk.publisher.AdnClickElement

@Composable
internal fun FullscreenAdVideoScreen(
    viewModel: FullscreenVideoSceneViewModel,
    autoPlay: Boolean,
    modifier: Modifier = Modifier
) {
    // Collecte des flux d'état
    val uiState by viewModel.uiState.collectAsState()
    val config = uiState.config
    val appUiState = uiState.promotedAppUiState
    val localVideoFile = uiState.file
    val streamingUrl = uiState.videoUrl

    // État local du lecteur
    var isPlaying by remember { mutableStateOf(false) }
    // Seeded from uiState.isMute only on first composition; remember ignores later changes to
    // uiState.isMute, so afterwards only the mute toggle changes it.
    var isMuted by remember { mutableStateOf(uiState.isMute) }
    // Stays null until the player first reports progress, so the progress bar is hidden until
    // then.
    var progress by remember { mutableStateOf<PlaybackProgress?>(null) }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // --- LOGIQUE DU PLAYER ---
        if (localVideoFile != null) {
            // Checked before the streaming URL, so when both a file and a URL are present the
            // local file is played. The player reads isMuted, so a toggle recomposes it with the
            // new value.
            ExoVideoPlayer(
                Modifier.matchParentSize(),
                localVideoFile,
                autoPlay,
                0L,
                isMuted,
                onDisplayed = { viewModel.onDisplayed() },
                onPlaybackStateChange = { state ->
                    isPlaying = state == VideoState.Playing
                    viewModel.onPlaybackStateChange(state)
                },
                onProgress = { p ->
                    progress = p
                    viewModel.onPlayerProgress(p)
                },
                onError = { viewModel.onError(it) }
            )
        } else if (streamingUrl != null) {
            // Unlike the file player, this one also takes the view model's factory and the ad
            // uuid, and it reports buffering updates to the view model.
            StreamingVideoPlayer(
                Modifier.matchParentSize(),
                viewModel.streamingVideoPlayerFactory,
                uiState.uuid,
                streamingUrl,
                autoPlay,
                0L,
                isMuted,
                onFirstFrameRendered = { viewModel.onDisplayed() },
                onPlayerStateChanged = { state ->
                    isPlaying = state == VideoState.Playing
                    viewModel.onPlaybackStateChange(state)
                },
                onBufferingUpdate = { viewModel.onPlayerBufferingUpdate(it) },
                onPlaybackProgress = { p ->
                    progress = p
                    viewModel.onPlayerProgress(p)
                },
                onError = { viewModel.onError(it) }
            )
        }

        // --- COUCHE DE REDIRECTION ---
        if (uiState.isRedirectionEnabled) {
            // Transparent layer the size of the parent that reports taps with their coordinates as
            // MainMedia clicks. It sits above the player but below the controls declared after it,
            // which take taps where they overlap.
            Box(
                modifier = Modifier.matchParentSize().clickWithCoordinates(element = AdnClickElement.MainMedia) { element, x, y ->
                    viewModel.onClicked(
                        element,
                        ClickPosition(x = x, y = y)
                    )
                }
            )
        }

        // --- UI CONTROLS ---
        if (config.muteConfig.enabled) {
            // The toggle sets local isMuted first, so the player picks up the new value on
            // recomposition, then notifies the view model.
            muteButton(
                config = config.muteConfig,
                isPlaying = isPlaying, // Utilise la variable d'état locale
                muted = isMuted,
                onToggle = {
                    isMuted = it
                    viewModel.onMuteToggle(it)
                }
            ).invoke(this)
        }

        // The CTA button accepts a null appUiState, whereas the store overlay below is shown only
        // when it is non-null.
        if (config.ctaConfig.enabled) {
            ctaButton(
                config = config.ctaConfig,
                promotedAppUiState = appUiState,
                onClick = { viewModel.onClicked(AdnClickElement.Cta) }
            ).invoke(this)
        }

        // Progress Bar
        progress?.let { currentProgress ->
            if (config.progressConfig.enabled) {
                // Shown only when enabled and at least one progress value has arrived.
                videoProgressBar(
                    config = config.progressConfig,
                    isPlaying = isPlaying,
                    progress = currentProgress
                ).invoke(this)
            }
        }

        if (config.privacyConfig.enabled) {
            // Privacy taps go to a dedicated view model handler rather than onClicked, so they are
            // not reported as an AdnClickElement.
            privacyButton(
                config = config.privacyConfig,
                onClick = { viewModel.onPrivacyPolicyClicked() }
            ).invoke(this)
        }

        // The overlay's delay and dismissable flags come from storeConfig, while its button
        // styling reuses ctaConfig.
        if (config.storeConfig.enabled && appUiState != null) {
            storeOverlay(
                delay = config.storeConfig.delay,
                dismissable = config.storeConfig.dismissable,
                onClick = { viewModel.onClicked(AdnClickElement.StoreOverlay) },
                promotedApp = appUiState,
                ctaConfig = config.ctaConfig
            ).invoke(this)
        }

        // Close Button
        closeButton(
            config = uiState.effectiveCloseConfig,
            onClick = { viewModel.onClose() },
            iconResId = uiState.effectiveCloseIcon,
            onOutsideClick = { viewModel.onClicked(AdnClickElement.Close) }
        ).invoke(this)
    }
}
