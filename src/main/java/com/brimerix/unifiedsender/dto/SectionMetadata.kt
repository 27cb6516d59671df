/*
 * Immutable pair of a section's duration and absolute start time, both defaulting to zero.
 */
package com.brimerix.unifiedsender.dto

data class SectionMetadata(
    val duration: Double = 0.0,
    val startAbsoluteTime: Double = 0.0
) {
    override fun toString(): String {
        return "SectionMetadata { duration='$duration', startAbsoluteTime='$startAbsoluteTime' }"
    }
}
