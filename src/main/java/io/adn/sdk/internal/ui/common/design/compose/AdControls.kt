/*
 * Compose factories for a scene's overlay controls. Each takes its config and callbacks and
 * returns a BoxScope lambda that aligns itself within the scene's Box by the config's position,
 * except the store card, which always sits at the bottom centre. Clicks only call the passed
 * callbacks. Muted, playing and progress state arrive as arguments, so the scene redraws the
 * controls with new values. The store card alone keeps its own visibility and dismissal in
 * remembered state across recompositions.
 */
package io.adn.sdk.internal.ui.common.design.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import io.adn.sdk.internal.domain.model.ad.AdCtaConfig
import io.adn.sdk.internal.domain.model.ad.AdMuteConfig
import io.adn.sdk.internal.domain.model.ad.AdPrivacyConfig
import io.adn.sdk.internal.domain.model.ad.AdProgressConfig
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.ui.fullscreen.model.PromotedAppUiState
import io.adn.sdk.internal.ui.fullscreen.model.icon
import io.adn.sdk.internal.ui.utils.UIConstants
import io.adn.sdk.internal.ui.utils.defaultButtonBackground
import io.adn.sdk.internal.ui.utils.noRippleClickable
import io.adn.sdk.internal.ui.utils.toAlignment
import io.adn.sdk.internal.ui.utils.toColor
import io.adn.sdk.internal.ui.utils.toDpSize

// The scene controls: each returns a BoxScope block that the scene invokes in its own Box, placed
// at its configured corner.

/** The call to action, in the config's colours, with the promoted app's name when there is one. */
internal fun ctaButton(
    config: AdCtaConfig,
    promotedAppUiState: PromotedAppUiState?,
    onClick: () -> Unit,
): @Composable BoxScope.() -> Unit = {
    Button(
        onClick = onClick,
        modifier = Modifier.align(config.position.toAlignment()).padding(UIConstants.ICON_BUTTON_PADDING)
            .semantics { contentDescription = "cta" },
        colors = ButtonDefaults.buttonColors(containerColor = config.color.toColor(), contentColor = config.textColor.toColor()),
    ) {
        // The config size is read as sp, so the label follows the user's font scale; a size of 14
        // gives 14.sp.
        Text(config.text, fontSize = config.size.sp, color = config.textColor.toColor())
    }
}

/** The privacy link, a small "i". */
internal fun privacyButton(config: AdPrivacyConfig, onClick: () -> Unit): @Composable BoxScope.() -> Unit = {
    Box(
        Modifier.align(config.position.toAlignment()).padding(UIConstants.ICON_BUTTON_PADDING).size(config.size.toDpSize())
            .defaultButtonBackground().noRippleClickable(onClick = onClick).semantics { contentDescription = "privacy" },
        contentAlignment = Alignment.Center,
    ) { Text("i", color = config.color.toColor()) }
}

/** Mutes or unmutes the video; it shows the state it is in. */
internal fun muteButton(
    config: AdMuteConfig,
    isPlaying: Boolean,
    muted: Boolean,
    onToggle: (Boolean) -> Unit,
): @Composable BoxScope.() -> Unit = {
    Box(
        Modifier.align(config.position.toAlignment()).padding(UIConstants.ICON_BUTTON_PADDING)
            .defaultButtonBackground().noRippleClickable { onToggle(!muted) }
            .semantics { contentDescription = if (muted) "unmute" else "mute" },
        contentAlignment = Alignment.Center,
    ) {
        // The label shows the current state while a tap passes its inverse to onToggle. While the
        // video is paused, the colour's alpha is set to 0.6 instead of 1, replacing the config
        // colour's own alpha rather than scaling it.
        Text(if (muted) "Sound off" else "Sound on", color = config.color.toColor().copy(alpha = if (isPlaying) 1f else 0.6f))
    }
}

/** How far the video has played. */
internal fun videoProgressBar(
    config: AdProgressConfig,
    isPlaying: Boolean,
    progress: PlaybackProgress,
): @Composable BoxScope.() -> Unit = {
    LinearProgressIndicator(
        progress = { progress.percentage.toFloat() },
        modifier = Modifier.align(config.position.toAlignment()).fillMaxWidth().height(4.dp)
            .semantics { contentDescription = "progress ${(progress.percentage * 100).toInt()}%" + if (isPlaying) "" else " (paused)" },
        color = config.color.toColor(),
    )
}

/**
 * The store card over the scene, from [delay] seconds on (never when negative): the promoted app's
 * icon, name and description with a button sized and coloured like the CTA; [dismissable] adds a
 * control that hides it.
 */
internal fun storeOverlay(
    delay: Double,
    dismissable: Boolean,
    onClick: () -> Unit,
    promotedApp: PromotedAppUiState,
    ctaConfig: AdCtaConfig,
): @Composable BoxScope.() -> Unit = {
    var visible by remember { mutableStateOf(false) }
    var dismissed by remember { mutableStateOf(false) }
    LaunchedEffect(delay) {
        // Seconds become milliseconds for the wait, so 2.5 gives 2500 ms. A negative delay skips
        // the wait and leaves the card hidden. The effect is keyed on delay, so a new value starts
        // a new wait.
        if (delay >= 0) {
            kotlinx.coroutines.delay((delay * 1000).toLong())
            visible = true
        }
    }
    if (visible && !dismissed) {
        // Once dismissed, the card stays hidden even though visible stays true, since dismissed is
        // remembered and nothing here resets it.
        Row(
            Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)
                .semantics { contentDescription = "store overlay" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Coil loads the icon asynchronously at 48 dp from whatever model the state's icon()
            // returns.
            AsyncImage(model = promotedApp.icon(), contentDescription = null, modifier = Modifier.size(48.dp))
            Spacer(Modifier.width(8.dp))
            // The weighted column takes the width left after the icon, spacer, button and dismiss
            // control; a missing name or description shows as empty text.
            Column(Modifier.weight(1f)) {
                Text(promotedApp.name.orEmpty(), color = Color.Black, fontSize = 16.sp)
                Text(promotedApp.description.orEmpty(), color = Color.DarkGray, fontSize = 12.sp)
            }
            // This button reuses the CTA's text, colours and size, and calls the same onClick the
            // caller passed for the card.
            Button(
                onClick = onClick,
                colors = ButtonDefaults.buttonColors(containerColor = ctaConfig.color.toColor(), contentColor = ctaConfig.textColor.toColor()),
            ) { Text(ctaConfig.text, fontSize = ctaConfig.size.sp) }
            // The dismiss control only sets the remembered flag; it neither calls onClick nor
            // tells the caller.
            if (dismissable) {
                Box(Modifier.padding(start = 8.dp).noRippleClickable { dismissed = true }.semantics { contentDescription = "dismiss store overlay" }) {
                    Text("x", color = Color.Black)
                }
            }
        }
    }
}
