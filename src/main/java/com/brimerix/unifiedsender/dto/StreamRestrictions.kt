/*
 * Immutable pair of pause and seek flags, both false by default.
 */
package com.brimerix.unifiedsender.dto

data class StreamRestrictions(
    val pause: Boolean = false,
    val seek: Boolean = false,
) {
    override fun toString(): String {
        return "StreamRestrictions { pause='$pause', seek='$seek' }"
    }
}
