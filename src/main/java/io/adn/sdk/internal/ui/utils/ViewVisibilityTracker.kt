package io.adn.sdk.internal.ui.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/** Reports the share (0..1) of a view that is on screen, each time its layout or scroll changes. */
internal class ViewVisibilityTracker {
    private var view: View? = null
    private var listener: ViewTreeObserver.OnPreDrawListener? = null

    fun start(view: View, onVisibilityChanged: (Double) -> Unit) {
        // Restarting drops the old listener first, so a tracker holds at most one.
        stop()
        this.view = view
        // -1 matches no real ratio, so the first check always reports.
        var last = -1.0
        val check = {
            val percent = visiblePercent(view)
            if (percent != last) {
                last = percent
                onVisibilityChanged(percent)
            }
        }
        // Returning true lets the draw go on.
        listener = ViewTreeObserver.OnPreDrawListener { check(); true }.also { view.viewTreeObserver.addOnPreDrawListener(it) }
        // Reports once even if no draw follows.
        view.post { check() }
    }

    fun stop() {
        listener?.let { view?.viewTreeObserver?.removeOnPreDrawListener(it) }
        listener = null
        view = null
    }

    fun destroy() = stop()

    private fun visiblePercent(view: View): Double {
        // Long so a large view cannot overflow Int width times height.
        val area = view.width.toLong() * view.height
        val rect = Rect()
        if (area == 0L || !view.isShown || !view.getGlobalVisibleRect(rect)) return 0.0
        // E.g. a 1000x400 view with 1000x100 visible gives 0.25.
        return (rect.width().toLong() * rect.height()).toDouble() / area
    }
}
