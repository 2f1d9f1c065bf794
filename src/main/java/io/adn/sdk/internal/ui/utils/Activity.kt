package io.adn.sdk.internal.ui.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleOwner

/**
 * Ocultar la barra superior Y la barra inferior
 * para los dispositivos con el nuevo sistema
 * de navegacion por gestos
 * (Android 11 API 30)
 */
internal fun Activity.hideSystemUI() {

    val decorView = window.decorView

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

        // Content draws behind the system bars, so hiding them leaves no empty gap where they
        // were.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val controller = WindowInsetsControllerCompat(
            window,
            window.decorView
        )

        // The systemBars type covers both the status bar and the navigation bar.
        controller.hide(WindowInsetsCompat.Type.systemBars())

        // A swipe from the edge shows the bars only briefly, and they hide again on their own.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

    } else {

        // Before Android 11 the older visibility flags are used. IMMERSIVE_STICKY hides the bars
        // again after a swipe. The LAYOUT flags size the content as if the bars were absent, so
        // the layout does not jump.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

/**
 * Establecer la orientacion de la vista
 */
internal fun Activity.setOrientation(orientation: Int) {
    // A failure to set the orientation is swallowed, and the current orientation stays as it was.
    runCatching {
        requestedOrientation = orientation
    }
}

/**
 * Obtener el causeView (root de la vista)
 */
internal fun Context.rootContainer() : ViewGroup? {
    // Returns null when this context is not an Activity or the content frame cannot be found.
    return runCatching {
        (this as? Activity)?.findViewById<ViewGroup>(android.R.id.content)
    }.getOrNull()
}

internal fun AppCompatActivity.disableBackPressed() {

    // The callback is bound to this activity's lifecycle and is created enabled, so it takes every
    // back press while the activity is started.
    onBackPressedDispatcher.addCallback(
        this,
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back presses are consumed and ignored
            }
        }
    )
}
