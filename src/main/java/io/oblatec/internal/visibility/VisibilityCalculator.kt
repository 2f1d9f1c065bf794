package io.oblatec.internal.visibility

import android.graphics.Rect
import android.view.View

/** Measures how much of a view is on screen. */
internal interface VisibilityCalculator {

    /** The fraction (0 to 1) of the view's area that is visible on screen. */
    fun visibleRatio(view: View): Float

    class DefaultVisibilityCalculator : VisibilityCalculator {
        override fun visibleRatio(view: View): Float {
            // Long so a large view cannot overflow Int width times height.
            val area = view.width.toLong() * view.height
            // Hidden or zero-size views return before the divide.
            if (!view.isShown || area <= 0) return 0f
            val visible = Rect()
            if (!view.getGlobalVisibleRect(visible)) return 0f
            // E.g. a 1080x1920 view with 1080x480 visible gives 0.25.
            return visible.width().toLong() * visible.height() / area.toFloat()
        }
    }
}
