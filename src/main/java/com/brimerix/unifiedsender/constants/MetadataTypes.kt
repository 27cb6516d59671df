/*
 * Lists the kinds of media metadata, including Generic, User and Unknown entries, and toString
 * gives each as its "MetadataTypes."-prefixed string.
 */
package com.brimerix.unifiedsender.constants

enum class MetadataTypes(val type: String) {
    AudioBookChapter("MetadataTypes.AudioBookChapter"),
    Generic("MetadataTypes.Generic"),
    Movie("MetadataTypes.Movie"),
    MusicTrack("MetadataTypes.MusicTrack"),
    Photo("MetadataTypes.Photo"),
    TvShow("MetadataTypes.TvShow"),
    Unknown("MetadataTypes.Unknown"),
    User("MetadataTypes.User");

    override fun toString(): String = this.type
}
