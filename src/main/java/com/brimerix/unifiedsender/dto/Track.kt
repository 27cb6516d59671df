/*
 * Describes one track by id, type, language and display name; every field is required and
 * non-null.
 */
package com.brimerix.unifiedsender.dto

import com.brimerix.unifiedsender.constants.TrackTypes

data class Track(
    val id: String,
    val type: TrackTypes,
    val language: String,
    val name: String,
) {
    override fun toString(): String {
        return "Track { id='$id', type='$type', language='$language', name='$name' }"
    }
}
