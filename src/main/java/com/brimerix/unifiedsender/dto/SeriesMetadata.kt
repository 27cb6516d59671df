/*
 * Immutable series title with optional season and episode numbers, null when absent.
 */
package com.brimerix.unifiedsender.dto

data class SeriesMetadata(
    val title: String,
    val season: Int? = null,
    val episode: Int? = null
) {
    override fun toString(): String {
        return "SeriesMetadata { title='$title', season='$season', episode='$episode' }"
    }
}
