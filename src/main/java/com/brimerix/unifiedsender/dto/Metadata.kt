/*
 * Describes a media item's metadata: a type string, optional text and images, and mutable links to
 * series, section and channel details. The type is a plain string, and the companion offers string
 * forms of MetadataTypes values to assign to it or compare against it.
 */
package com.brimerix.unifiedsender.dto

import com.brimerix.unifiedsender.constants.MetadataTypes

data class Metadata(
    val type: String = "Unknown",
    val title: String? = null,
    val description: String? = null,
    val images: List<Image>? = null,
    val posterImage: Image? = null,
    var releaseDate: String? = null,
    var series: SeriesMetadata? = null,
    var sectionInfo: SectionMetadata? = null,
    var channelInfo: ChannelMetadata? = null,
) {
    /**
     * Replaces the data-class toString, and null fields print as 'null' inside the quotes.
     */
    override fun toString(): String {
        return "Metadata { type='" + this.type + "', title='" + this.title + "', description='" + this.description + "', images='" + this.images + "', posterImage='" + this.posterImage + "', releaseDate='" + this.releaseDate + "', series='" + this.series + "', sectionInfo='" + this.sectionInfo + "', channelInfo='" + this.channelInfo + "' }";
    }

    /**
     * These values are computed once, when the companion is first loaded.
     */
    companion object {
        val METADATA_TYPE_AUDIOBOOK_CHAPTER = MetadataTypes.AudioBookChapter.toString()
        val METADATA_TYPE_GENERIC = MetadataTypes.Generic.toString()
        val METADATA_TYPE_MOVIE = MetadataTypes.Movie.toString()
        val METADATA_TYPE_MUSIC_TRACK = MetadataTypes.MusicTrack.toString()
        val METADATA_TYPE_PHOTO = MetadataTypes.Photo.toString()
        val METADATA_TYPE_TV_SHOW = MetadataTypes.TvShow.toString()
        val METADATA_TYPE_UNKNOWN = MetadataTypes.Unknown.toString()
        val METADATA_TYPE_USER = MetadataTypes.User.toString()
    }

}
