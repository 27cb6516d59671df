/*
 * Groups audio and text track lists with the active selection, each nullable and null by default.
 */
package com.brimerix.unifiedsender.dto

data class Tracks(
    val audio: List<Track>? = null,
    val text: List<Track>? = null,
    val active: ActiveTracks? = null,
) {
    override fun toString(): String {
        return "Tracks { audio='$audio', text='$text', active='$active' }"
    }
}
