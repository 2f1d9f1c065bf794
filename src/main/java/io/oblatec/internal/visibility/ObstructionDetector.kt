package io.oblatec.internal.visibility

import android.view.View

/** Abstracts obstruction detection for a given [View]. */
internal fun interface ObstructionDetector {
    /**
     * @return true if the view is considered obstructed (covered by other views such as dialogs,
     * overlays).
     */
    fun isObstructed(view: View): Boolean
}
