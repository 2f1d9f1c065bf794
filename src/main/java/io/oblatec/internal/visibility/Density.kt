package io.oblatec.internal.visibility

/** Defines how many and which sample points are used on the view. */
internal enum class Density {
    /**
     * One center point.
     */
    LOW,
    MEDIUM,
    HIGH,
    ENHANCED
}
