/*
 * Draws an ad's close control inside a Box and picks one of three looks from CloseButtonType: a
 * seconds counter that turns into the close icon, an icon ringed by a shrinking progress circle,
 * or nothing until the delay ends. closeButton turns an AdCloseConfig into a BoxScope lambda that
 * places the button and passes its size, color, icon and clickable ratio on to CloseButton.
 * CloseButton turns the delay from seconds into milliseconds and, when it is positive, reads the
 * remaining time from a countdown kept by countdownTimeLeft. Each look hands the remaining time to
 * its own button, and every tap goes through GenericIconButton with onClick and onOutsideClick.
 */
package io.adn.sdk.internal.ui.common.design.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.sp

import io.adn.sdk.R
import io.adn.sdk.internal.domain.model.ad.AdCloseConfig
import io.adn.sdk.internal.domain.model.ui.CloseButtonType
import io.adn.sdk.internal.ui.common.lifecycle.LifecycleCountdown
import io.adn.sdk.internal.ui.common.lifecycle.rememberLifecycleCountdownState
import io.adn.sdk.internal.ui.utils.UIConstants
import io.adn.sdk.internal.ui.utils.defaultButtonBackground
import io.adn.sdk.internal.ui.utils.toAlignment
import io.adn.sdk.internal.ui.utils.toColor
import io.adn.sdk.internal.ui.utils.toDpSize

/**
 * Returns a lambda with a BoxScope receiver so Modifier.align can be used, which means the caller
 * must invoke it inside a Box; the painter is resolved when that lambda is composed.
 */
@Composable
fun closeButton(
    config: AdCloseConfig,
    onClick: () -> Unit,
    iconResId: Int = R.drawable.adn_ic_close,
    onOutsideClick: () -> Unit,
): @Composable BoxScope.() -> Unit = {
    CloseButton(
        type = config.type,
        delay = config.delay,
        onClick = onClick,
        onOutsideClick = onOutsideClick,
        modifier = Modifier.align(config.position.toAlignment()).padding(UIConstants.ICON_BUTTON_PADDING),
        color = config.color.toColor(),
        size = config.size.toDpSize(),
        painter = painterResource(id = iconResId),
        clickableRatio = config.clickableRatio,
    )
}

@Composable
fun CloseButton(
    type: CloseButtonType,
    delay: Int,
    onClick: () -> Unit,
    onOutsideClick: () -> Unit,
    clickableRatio: Float = 1.0f,
    modifier: Modifier,
    color: Color,
    size: DpSize,
    disabledColor: Color = UIConstants.ICON_BUTTON_COLOR_DISABLED,
    progressColor: Color = UIConstants.COUNTDOWN_PROGRESS_COLOR,
    painter: Painter = painterResource(id = R.drawable.adn_ic_close),
) {
    // The config delay is in seconds, so a delay of 5 becomes 5000 ms; zero or a negative delay
    // skips the countdown and shows the close control at once.
    val finalDelay = delay * 1000L
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        when (type) {
            CloseButtonType.CountdownWithClose -> {
                val tick = 1000L
                // With a 1000 ms tick the shown number changes once per second.
                val countdown =
                    if (finalDelay > 0) countdownTimeLeft(finalDelay, tick) else 0L
                CloseTextButton(
                    timeLeftMs = countdown,
                    textColor = color,
                    size = size,
                    clickableRatio = clickableRatio,
                    painter = painter,
                    onClick = onClick,
                    onOutsideClick = onOutsideClick,
                )
            }

            CloseButtonType.ProgressbarWithClose -> {
                val rawTick = 200L
                // Gives the share of the delay still left, so 3000 ms left of 5000 gives 0.6; the
                // value goes from 1 down to 0 in 200 ms steps, and a delay of zero or less gives 0
                // so the button is enabled at once.
                val progress = if (finalDelay > 0) {
                    val timeLeft = countdownTimeLeft(finalDelay, rawTick)
                    timeLeft.toFloat() / finalDelay
                } else 0f

                ProgressCloseButton(
                    progress = progress,
                    color = color,
                    disabledColor = disabledColor,
                    progressColor = progressColor,
                    size = size,
                    clickableRatio = clickableRatio,
                    painter = painter,
                    onClick = onClick,
                    onOutsideClick = onOutsideClick,
                )
            }

            // Unlike the other two looks, this one shows nothing at all while the delay is
            // running.
            CloseButtonType.SimpleCross -> {
                val tick = 1000L
                val countdown =
                    if (finalDelay > 0) countdownTimeLeft(finalDelay, tick) else 0L
                InvisibleCloseButton(
                    timeLeftMs = countdown,
                    painter = painter,
                    color = color,
                    size = size,
                    clickableRatio = clickableRatio,
                    onClick = onClick,
                    onOutsideClick = onOutsideClick,
                )
            }
        }
    }
}

// ---------------- Countdown helper ----------------

@Composable
private fun countdownTimeLeft(durationMs: Long, intervalMs: Long): Long {
    // The state is remembered with this total and interval, LifecycleCountdown is composed with
    // it, and its current timeLeft is returned for this composition.
    val state = rememberLifecycleCountdownState(totalTimeMs = durationMs, intervalMs = intervalMs)
    LifecycleCountdown(state = state)
    return state.timeLeft
}

// ---------------- Buttons ----------------

@Composable
private fun CloseTextButton(
    timeLeftMs: Long,
    textColor: Color,
    size: DpSize,
    clickableRatio: Float,
    painter: Painter,
    onClick: () -> Unit,
    onOutsideClick: () -> Unit,
) {
    // Integer division rounds down, so 4999 ms shows 4 and anything under 1000 ms gives 0, which
    // already swaps the number for the clickable icon.
    val seconds = (timeLeftMs / 1000L).toInt()
    if (seconds == 0) {
        GenericIconButton(
            painter = painter,
            contentDescription = "close",
            onClick = onClick,
            onOutsideClick = onOutsideClick,
            clickableEnabled = true,
            color = textColor,
            size = size,
            clickableRatio = clickableRatio,
        )
    } else {
        // While the number is shown, no click handler is attached, so taps in this area do
        // nothing.
        Box(
            modifier = Modifier
                .size(size)
                .defaultButtonBackground(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = seconds.toString(),
                color = textColor,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ProgressCloseButton(
    progress: Float,
    color: Color,
    disabledColor: Color,
    progressColor: Color,
    size: DpSize,
    clickableRatio: Float,
    painter: Painter,
    onClick: () -> Unit,
    onOutsideClick: () -> Unit,
) {
    // Animates between the 200 ms steps so the ring moves smoothly instead of jumping.
    val progressState by animateFloatAsState(
        progress,
        ProgressIndicatorDefaults.ProgressAnimationSpec,
        label = ""
    )
    // Clicks are allowed only when progress is exactly 0f, which happens when the delay is zero or
    // less or the countdown has reached zero; until then the icon uses disabledColor.
    val enabled = progress == 0f
    Box(contentAlignment = Alignment.Center) {
        GenericIconButton(
            modifier = Modifier,
            painter = painter,
            contentDescription = "close",
            onClick = onClick,
            onOutsideClick = onOutsideClick,
            clickableEnabled = enabled,
            color = if (enabled) color else disabledColor,
            size = size,
            clickableRatio = clickableRatio,
        )
        // Drawn after the icon so it sits on top of it, and made larger by the stroke width so the
        // ring surrounds the icon instead of covering it.
        CircularProgressIndicator(
            progress = { progressState },
            modifier = Modifier.size(
                DpSize(
                    size.width + UIConstants.COUNTDOWN_STROKE_SIZE,
                    size.height + UIConstants.COUNTDOWN_STROKE_SIZE
                )
            ),
            color = progressColor,
            strokeWidth = UIConstants.COUNTDOWN_STROKE_SIZE,
        )
    }
}


@Composable
private fun InvisibleCloseButton(
    timeLeftMs: Long,
    painter: Painter,
    color: Color,
    size: DpSize,
    clickableRatio: Float,
    onClick: () -> Unit,
    onOutsideClick: () -> Unit,
) {
    // Nothing is composed until the time left is exactly zero, so before that there is no icon and
    // no click handling here.
    if (timeLeftMs == 0L) {
        GenericIconButton(
            painter = painter,
            contentDescription = "close",
            onClick = onClick,
            onOutsideClick = onOutsideClick,
            clickableEnabled = true,
            color = color,
            size = size,
            clickableRatio = clickableRatio,
        )
    }
}
