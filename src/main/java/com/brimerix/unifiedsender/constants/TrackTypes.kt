/*
 * Enumerates track kinds, each carrying a prefixed label string.
 */
package com.brimerix.unifiedsender.constants

enum class TrackTypes(val type: String) {
    Audio("TrackTypes.Audio"),
    Text("TrackTypes.Text"),
    Video("TrackTypes.Video"),
    Unknown("TrackTypes.Unknown");

    /**
     * String templates yield the label "TrackTypes.Audio" rather than the name "Audio".
     */
    override fun toString(): String = type
}
