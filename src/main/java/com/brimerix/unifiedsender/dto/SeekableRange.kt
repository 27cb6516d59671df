/*
 * Mutable range of start and end positions, with flags for live-done and moving-window.
 */
package com.brimerix.unifiedsender.dto

data class SeekableRange(
    var start: Double,
    var end: Double,
    var liveDone: Boolean,
    var movingWindow: Boolean
) {
    /**
     * Compares all four fields; the doubles use IEEE ==, so a NaN start or end never equals
     * anything, itself included.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SeekableRange) {
            return start == other.start && end == other.end &&
                liveDone == other.liveDone && movingWindow == other.movingWindow
        }
        return false
    }

    override fun toString(): String {
        return "SeekableRange { start='$start', end='$end', liveDone='$liveDone', movingWindow='$movingWindow' }"
    }
}
