package com.melnoto.sdk.util

/**
 * A log tag whose text is computed when a line is logged.
 */
class LogTag(private val tag: () -> String) {
    /**
     * Evaluated on each toString, so lines dropped by level never build the tag.
     */
    override fun toString(): String = tag()
}
