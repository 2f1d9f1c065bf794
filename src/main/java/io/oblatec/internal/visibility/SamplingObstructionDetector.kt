package io.oblatec.internal.visibility

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

/**
 * Inset keeps corner and edge samples off the exact border, where a sibling sharing the edge could
 * also contain the point. A view narrower than 10 px gets leftX past rightX, so the edge samples
 * swap sides.
 */
private const val SAMPLING_MARGIN_FROM_EDGE = 5

/**
 * Samples points over the view surface and determines whether each point is covered by another view
 * (by walking the view hierarchy from the top). If the obstructed ratio exceeds [maxObstructionRatio], the view is considered obstructed.
 *
 * @property maxObstructionRatio Maximum fraction of the view that may be obstructed (e.g. 0.5 for 50%).
 * @property density Sampling density; more points give a finer estimate at the cost of more work.
 */
internal class SamplingObstructionDetector(
    private val maxObstructionRatio: Float = .5f,
    private val density: Density = Density.ENHANCED,
) : ObstructionDetector {

    /**
     * Returns obstruction status by hit-testing sample points from the hierarchy top.
     *
     * Strategy:
     * 1. Convert the target view bounds to global screen coordinates.
     * 2. Create sample points based on [density].
     * 3. For each point, walk from the top-most children of the root view downwards.
     *    - The first visible child whose bounds contain the point is the candidate hit.
     *    - If that child is a ViewGroup, recurse to find the deepest visible candidate that also
     *      contains the point.
     * 4. If the final hit is neither [view], one of its ancestors nor one of its descendants,
     *    that point is obstructed.
     * 5. Return true when
     *    `obstructedPoints / totalSamplePoints > maxObstructionRatio`.
     *
     * Edge cases:
     * - Detached view or empty global bounds -> obstructed.
     * - Root view that is not a ViewGroup -> not obstructed.
     * - Points outside root content bounds -> counted as obstructed.
     */
    override fun isObstructed(view: View): Boolean {
        // A view not in a window cannot be shown, so it counts as obstructed.
        if (!ViewCompat.isAttachedToWindow(view)) return true

        val viewRect = Rect()
        if (!view.getGlobalVisibleRect(viewRect)) return true
        // A zero-area rect would give sample points that sit outside the view itself, so it is
        // rejected early.
        if (viewRect.width() <= 0 || viewRect.height() <= 0) return true

        // Prefer rootView as full-screen host. If it is not a ViewGroup, the view is not considered obstructed.
        val rootViewGroup = view.rootView as? ViewGroup ?: return false

        // Always non-empty: LOW gives 1 point, MEDIUM 5, HIGH 9, ENHANCED 13, so the ratio below
        // never divides by zero.
        val samplePoints: List<Point> = getSamplePoints(viewRect, density)

        var obstructedPointsCount = 0
        for (samplePoint in samplePoints) {
            val hitView = findTopViewAt(viewGroup = rootViewGroup, x = samplePoint.x, y = samplePoint.y)
            // A null hit means no visible view under the root contains the point, such as a point
            // outside the root bounds, and it counts as obstructed.
            if (hitView == null || !isAncestorOrSelf(hitView, view)) {
                obstructedPointsCount++
            }
        }

        // With ENHANCED and the default 0.5, 7 of 13 covered points give 0.54 and report
        // obstructed, while 6 of 13 give 0.46 and do not.
        val obstructedRatio = obstructedPointsCount.toFloat() / samplePoints.size
        // Strict comparison: a ratio exactly equal to maxObstructionRatio is not obstructed.
        return obstructedRatio > maxObstructionRatio
    }

    private fun getSamplePoints(viewRect: Rect, density: Density): List<Point> {
        val samplePoints = mutableListOf<Point>()
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        val leftX = viewRect.left + SAMPLING_MARGIN_FROM_EDGE
        val rightX = viewRect.right - SAMPLING_MARGIN_FROM_EDGE
        val topY = viewRect.top + SAMPLING_MARGIN_FROM_EDGE
        val bottomY = viewRect.bottom - SAMPLING_MARGIN_FROM_EDGE

        when (density) {
            Density.LOW -> {
                samplePoints.add(Point(centerX, centerY))
            }
            Density.MEDIUM -> {
                samplePoints.add(Point(centerX, centerY))
                samplePoints.add(Point(leftX, topY))
                samplePoints.add(Point(rightX, topY))
                samplePoints.add(Point(leftX, bottomY))
                samplePoints.add(Point(rightX, bottomY))
            }
            Density.HIGH -> {
                samplePoints.add(Point(centerX, centerY))
                samplePoints.add(Point(leftX, topY))
                samplePoints.add(Point(rightX, topY))
                samplePoints.add(Point(leftX, bottomY))
                samplePoints.add(Point(rightX, bottomY))
                samplePoints.add(Point(centerX, topY))
                samplePoints.add(Point(centerX, bottomY))
                samplePoints.add(Point(leftX, centerY))
                samplePoints.add(Point(rightX, centerY))
            }
            Density.ENHANCED -> {
                samplePoints.add(Point(centerX, centerY))
                samplePoints.add(Point(leftX, topY))
                samplePoints.add(Point(rightX, topY))
                samplePoints.add(Point(leftX, bottomY))
                samplePoints.add(Point(rightX, bottomY))
                samplePoints.add(Point(centerX, topY))
                samplePoints.add(Point(centerX, bottomY))
                samplePoints.add(Point(leftX, centerY))
                samplePoints.add(Point(rightX, centerY))
                // Quarter points halfway between the center and each inset corner; integer
                // division rounds toward zero.
                samplePoints.add(Point((leftX + centerX) / 2, (topY + centerY) / 2))
                samplePoints.add(Point((rightX + centerX) / 2, (topY + centerY) / 2))
                samplePoints.add(Point((leftX + centerX) / 2, (bottomY + centerY) / 2))
                samplePoints.add(Point((rightX + centerX) / 2, (bottomY + centerY) / 2))
            }
        }

        return samplePoints
    }

    private fun findTopViewAt(viewGroup: ViewGroup, x: Int, y: Int): View? {
        // Iterate from top-most peer to bottom-most peer at this hierarchy level.
        for (childIndex in viewGroup.childCount - 1 downTo 0) {
            val currentChild = viewGroup.getChildAt(childIndex)

            // INVISIBLE and GONE children are skipped even when their bounds contain the point.
            if (currentChild.visibility != View.VISIBLE) continue

            val currentChildGlobalRect = Rect()
            // The return value is ignored; a child with no visible area is only skipped when its
            // rect does not contain the point.
            currentChild.getGlobalVisibleRect(currentChildGlobalRect)
            if (!currentChildGlobalRect.contains(x, y)) continue

            // Drill down to deepest visible descendant that still contains the point.
            if (currentChild is ViewGroup) {
                val deeperView = findTopViewAt(currentChild, x, y)
                // A null result means no deeper visible child holds the point, so the child itself
                // becomes the hit.
                if (deeperView != null) return deeperView
            }
            return currentChild
        }

        // Falling back to this ViewGroup means no visible child contains the point.
        val groupRect = Rect()
        viewGroup.getGlobalVisibleRect(groupRect)
        // Returns null when even this group does not contain the point, which the caller counts as
        // obstructed.
        return if (groupRect.contains(x, y)) viewGroup else null
    }

    private fun isAncestorOrSelf(hitView: View, targetView: View): Boolean {
        // Hits on the target's own ancestors count as unobstructed, so a point where only the
        // container background shows is not covered.
        if (hitView == targetView) return true

        var current: View? = targetView
        while (current != null) {
            current = current.parent as? View
            if (current == hitView) return true
        }

        // Hits on the target's descendants also count as the target, so its own children never
        // obstruct it.
        var hitCurrent: View? = hitView
        while (hitCurrent != null) {
            hitCurrent = hitCurrent.parent as? View
            if (hitCurrent == targetView) return true
        }

        return false
    }
}
