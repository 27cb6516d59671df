/*
 * Converts media metadata both ways between the app's Metadata DTO and the Cast SDK's
 * MediaMetadata, all through companion functions. map(Metadata?) builds a MediaMetadata for
 * sending, and map(MediaInfo) reads one back into a Metadata. Both use the mapType overloads to
 * move between Cast integer media types and MetadataTypes strings. Section times go out as
 * milliseconds and come back as seconds, and dates pass through DateConverter as strings. Image
 * URLs are unwrapped from resizing proxies only on the way back in.
 */
package com.brimerix.unifiedsender.mappers

import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import com.brimerix.unifiedsender.constants.MetadataTypes
import com.brimerix.unifiedsender.dto.Image
import com.brimerix.unifiedsender.dto.Metadata
import com.brimerix.unifiedsender.dto.SectionMetadata
import com.brimerix.unifiedsender.dto.SeriesMetadata
import com.brimerix.unifiedsender.utils.DateConverter
import java.net.URLDecoder

class MetadataMapper {
    companion object {
        // Unwraps resizing proxy URLs to the URL of the original image
        private fun mapImageUrl(imageUrl: String): String {
            // These are plain substrings tested with contains, not regular expressions. A URL is
            // unwrapped only when it carries the first or second marker together with the third.
            val regex1 = "imageproxy.b17g"
            val regex2 = "iptvimagecache"
            val regex3 = "resize"

            val urlParts: String? =
                if (imageUrl.contains(regex1) && imageUrl.contains(regex3)) {
                    // Original URL is carried in the "source" query parameter
                    Uri.parse(imageUrl).getQueryParameter("source")
                } else if (imageUrl.contains(regex2) && imageUrl.contains(regex3)) {
                    // Last path segment is taken as the encoded URL
                    imageUrl.split("/").last()
                } else {
                    null
                }
            if (urlParts != null) {
                return URLDecoder.decode(urlParts, "UTF-8")
            }

            return imageUrl
        }

        /**
         * Returns null when the image or its URL is missing, so the caller can drop it. Width and
         * height are copied unchanged; only the URL goes through mapImageUrl.
         */
        private fun mapImage(webImage: WebImage?): Image? {
            if (webImage  == null || webImage.url == null) {
                return null
            }

            val url = mapImageUrl(webImage.url.toString())
            val width = webImage.width
            val height = webImage.height

            return Image(url, width, height )
        }

        /**
         * Matches Cast media type constants to MetadataTypes names. Null and any unlisted integer
         * give Unknown.
         */
        fun mapType(mediaType: Int?): String {
            return when (mediaType) {
                MediaMetadata.MEDIA_TYPE_GENERIC -> MetadataTypes.Generic.toString()
                MediaMetadata.MEDIA_TYPE_MOVIE -> MetadataTypes.Movie.toString()
                MediaMetadata.MEDIA_TYPE_TV_SHOW -> MetadataTypes.TvShow.toString()
                MediaMetadata.MEDIA_TYPE_MUSIC_TRACK -> MetadataTypes.MusicTrack.toString()
                MediaMetadata.MEDIA_TYPE_PHOTO -> MetadataTypes.Photo.toString()
                MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER -> MetadataTypes.AudioBookChapter.toString()
                MediaMetadata.MEDIA_TYPE_USER -> MetadataTypes.User.toString()
                else -> MetadataTypes.Unknown.toString()
            }
        }

        /**
         * A MediaInfo without metadata passes null on, which yields Unknown.
         */
        fun mapType(mediaInfo: MediaInfo): String {
            val mediaMetadata = mediaInfo.metadata

            return mapType(mediaMetadata?.mediaType)
        }

        /**
         * Inverse of mapType(Int?), except that Unknown and any unrecognised string both become
         * MEDIA_TYPE_GENERIC. So a type of Unknown that is sent out comes back as Generic.
         */
        fun mapType(metadataType: String): Int {
            return when (metadataType) {
                MetadataTypes.Generic.toString() -> MediaMetadata.MEDIA_TYPE_GENERIC
                MetadataTypes.Movie.toString() -> MediaMetadata.MEDIA_TYPE_MOVIE
                MetadataTypes.TvShow.toString() -> MediaMetadata.MEDIA_TYPE_TV_SHOW
                MetadataTypes.MusicTrack.toString() -> MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                MetadataTypes.Photo.toString() -> MediaMetadata.MEDIA_TYPE_PHOTO
                MetadataTypes.AudioBookChapter.toString() -> MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER
                MetadataTypes.Unknown.toString() -> MediaMetadata.MEDIA_TYPE_GENERIC
                MetadataTypes.User.toString() -> MediaMetadata.MEDIA_TYPE_USER
                else -> MediaMetadata.MEDIA_TYPE_GENERIC
            }
        }

        /**
         * Returns null for null input. Otherwise each optional field is written only when present,
         * and the Cast key stays unset when it is not.
         */
        fun map(metadata: Metadata?): MediaMetadata? {
            if (metadata == null) {
                return null
            }

            val castMediaMetadata = MediaMetadata(mapType(metadata.type))
            if (metadata.title != null) {
                castMediaMetadata.putString(MediaMetadata.KEY_TITLE, metadata.title)
            }
            if (metadata.description != null) {
                // The description travels in the subtitle key, and map(MediaInfo) reads it back
                // from there.
                castMediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, metadata.description)
            }
            if (metadata.images != null) {
                for (image in metadata.images) {
                    // Missing image dimensions are sent as 0. URLs go out as given, without the
                    // proxy unwrapping done on the way back.
                    castMediaMetadata.addImage(
                        WebImage(
                            Uri.parse(image.url),
                            image.width ?: 0,
                            image.height ?: 0
                        )
                    )
                }
            }

            val calendarReleaseDate = metadata.releaseDate
            if (calendarReleaseDate != null) {
                // A date string that DateConverter cannot parse is dropped rather than failing the
                // whole mapping.
                val releaseDate = DateConverter.convertStringToCalendar(calendarReleaseDate)
                if (releaseDate != null) {
                    castMediaMetadata.putDate(MediaMetadata.KEY_RELEASE_DATE, releaseDate)
                }
            }

            val series = metadata.series
            if (series != null) {
                // The series title is written whenever a series object exists, whatever its season
                // and episode.
                castMediaMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, series.title)

                val season = series.season
                // Zero or negative season numbers are treated as absent, and the same check
                // applies to the episode below.
                if (season != null && season > 0) {
                    castMediaMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, season)
                }
                val episode = series.episode
                if (episode != null && episode > 0) {
                    castMediaMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, episode)
                }
            }

            val sectionInfo = metadata.sectionInfo
            // Both values must be positive. They are seconds and are stored as milliseconds, with
            // the fraction cut off by toLong, so a duration of 1.5 gives 1500 and 0.0004 gives 0.
            if (sectionInfo != null && sectionInfo.startAbsoluteTime > 0 && sectionInfo.duration > 0) {
                castMediaMetadata.putTimeMillis(MediaMetadata.KEY_SECTION_DURATION, (sectionInfo.duration * 1000).toLong())
                castMediaMetadata.putTimeMillis(MediaMetadata.KEY_SECTION_START_ABSOLUTE_TIME, (sectionInfo.startAbsoluteTime * 1000).toLong())
            }

            return castMediaMetadata
        }

        /**
         * Returns null only when the MediaInfo has no metadata. Otherwise it always returns a
         * Metadata, whose images list may be empty.
         */
        fun map(mediaInfo: MediaInfo): Metadata? {
            val metadata = mediaInfo.metadata ?: return null
            val type = mapType(metadata.mediaType)
            val images: MutableList<Image> = mutableListOf()
            // Images without a URL are skipped, and proxy URLs are unwrapped by mapImage.
            for (image in metadata.images) {
                val mappedImage = mapImage(image)
                if (mappedImage != null) {
                    images.add(mappedImage)
                }
            }
            val seriesTitle: String? = metadata.getString(MediaMetadata.KEY_SERIES_TITLE)
            // A null or blank series title drops the series even when season or episode numbers
            // are stored.
            val series: SeriesMetadata? = if (seriesTitle.isNullOrBlank()) {
                null
            }
            else {
                SeriesMetadata(
                    title = seriesTitle,
                    season = metadata.getInt(MediaMetadata.KEY_SEASON_NUMBER),
                    episode = metadata.getInt(MediaMetadata.KEY_EPISODE_NUMBER)
                )
            }
            val durationMillis = metadata.getTimeMillis(MediaMetadata.KEY_SECTION_DURATION)
            val startAbsoluteTimeMillis = metadata.getTimeMillis(MediaMetadata.KEY_SECTION_START_ABSOLUTE_TIME)

            // Unlike the outgoing check, one positive value is enough here. A durationMillis of
            // 30000 with a startAbsoluteTimeMillis of 0 gives a duration of 30.0 and a
            // startAbsoluteTime of 0.0.
            val sectionInfo = if (durationMillis <= 0 && startAbsoluteTimeMillis <= 0) {
                null
            } else {
                SectionMetadata(
                    duration = durationMillis / 1000.0,
                    startAbsoluteTime = startAbsoluteTimeMillis / 1000.0
                )
            }
            // The Calendar is turned back into a string by DateConverter below, and a missing date
            // stays null.
            val releaseDate = metadata.getDate(MediaMetadata.KEY_RELEASE_DATE)

            return Metadata(
                type = type,
                title = metadata.getString(MediaMetadata.KEY_TITLE),
                description = metadata.getString(MediaMetadata.KEY_SUBTITLE),
                images = images,
                releaseDate = if (releaseDate != null) DateConverter.convertCalendarToString(releaseDate) else null,
                series = series,
                sectionInfo = sectionInfo
            )
        }
    }
}
