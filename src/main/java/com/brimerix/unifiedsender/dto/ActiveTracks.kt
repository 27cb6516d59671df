/*
 * Holds the optional audio and text tracks, both absent by default.
 */
package com.brimerix.unifiedsender.dto

data class ActiveTracks(
    val audio: Track? = null,
    val text: Track? = null
) {
    override fun toString(): String =
        "ActiveTracks { audio='$audio', text='$text' }"
}
