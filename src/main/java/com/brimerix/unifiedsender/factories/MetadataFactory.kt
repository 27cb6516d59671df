/*
 * Turns a JSON metadata object into a Metadata value. Private mappers build its nested images,
 * series, section and channel parts, and each returns null when its JSON is absent or lacks its
 * required fields. create(jsonObject) reads every field up front and keeps the result only if at
 * least one of type, title or description is present; a missing type becomes
 * MetadataTypes.Unknown. create(jsonString) parses text first and hands the object to
 * create(jsonObject). Every image url goes through mapImageUrl, so an Image holds the unwrapped,
 * decoded address whenever a proxy pattern matches.
 */
package com.brimerix.unifiedsender.factories

import android.net.Uri
import com.brimerix.unifiedsender.constants.MetadataTypes
import com.brimerix.unifiedsender.dto.ChannelMetadata
import com.brimerix.unifiedsender.dto.Image
import com.brimerix.unifiedsender.dto.Metadata
import com.brimerix.unifiedsender.dto.SectionMetadata
import com.brimerix.unifiedsender.dto.SeriesMetadata
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.utils.Utils
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Factory for [Metadata].
 */
class MetadataFactory {
    /**
     * Companion object for [MetadataFactory].
     */
    companion object {
        private val logger = Logger(this::class.java.simpleName)

        // Unwraps the original image url from known resizing proxies.
        private fun mapImageUrl(imageUrl: String): String {
            var url: String? = null
            // Both substrings must appear. The inner url comes from the "source" query parameter,
            // and if that parameter is missing url stays null and the input is returned unchanged.
            if(imageUrl.contains("imageproxy.b17g") && imageUrl.contains("resize") ) {
                val uri = Uri.parse(imageUrl)
                url = uri.getQueryParameter("source")
            } else if(imageUrl.contains("iptvimagecache") && imageUrl.contains("resize")) {
                url = imageUrl.split("/").last()
            }

            return if(url != null) {
                // Decoding happens only for an extracted url, never for a url passed through
                // unchanged; URLDecoder also turns '+' into a space.
                URLDecoder.decode(url, "UTF-8")
            } else {
                imageUrl
            }
        }

        private fun mapImage(jsonObject: JSONObject?): Image? {
            if(jsonObject == null) {
                return null
            }

            var image: Image? = null
            val url = Utils.stringOrNull(jsonObject, "url")
            // Only url is required; width and height stay null when missing or not integers.
            if(url != null) {
                val width = Utils.intOrNull(jsonObject, "width")
                val height = Utils.intOrNull(jsonObject, "height")
                image = Image(mapImageUrl(url), width, height)
            }

            return image
        }

        private fun mapImages(jsonArray: JSONArray?): List<Image>? {
            if(jsonArray == null) {
                return null
            }

            val images = mutableListOf<Image>()
            // Entries that are not objects, or objects without a url, are skipped without
            // affecting the others.
            for(i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.optJSONObject(i)
                if(jsonObject != null) {
                    val image = mapImage(jsonObject)
                    if(image != null) {
                        images.add(image)
                    }
                }
            }
            
            // An array that yields no images is reported as null, the same as a missing "images"
            // key.
            return if(images.count() > 0) {
                images
            } else {
                null
            }
        }

        private fun mapSeries(jsonObject: JSONObject?): SeriesMetadata? {
            if(jsonObject == null) {
                return null
            }

            var metadata: SeriesMetadata? = null
            val title = Utils.stringOrNull(jsonObject, "title")
            val season = Utils.intOrNull(jsonObject, "season")
            val episode = Utils.intOrNull(jsonObject, "episode")
            // Only title is required, so a series without a title is dropped even if season and
            // episode are set.
            if(title != null) {
                metadata = SeriesMetadata(title, season, episode)
            }

            return metadata
        }

        private fun mapSection(jsonObject: JSONObject?): SectionMetadata? {
            if(jsonObject == null) {
                return null
            }

            var metadata: SectionMetadata? = null
            val duration = Utils.doubleOrNull(jsonObject, "duration")
            val startAbsoluteTime = Utils.doubleOrNull(jsonObject, "startAbsoluteTime")
            // A section needs both numbers; either one missing makes the whole section null.
            if(duration != null && startAbsoluteTime != null) {
                metadata = SectionMetadata(duration, startAbsoluteTime)
            }

            return metadata
        }

        private fun mapChannel(jsonObject: JSONObject?): ChannelMetadata? {
            if(jsonObject == null) {
                return null
            }

            var metadata: ChannelMetadata? = null
            val name = Utils.stringOrNull(jsonObject, "name")
            val logo = mapImage(jsonObject.optJSONObject("logo"))
            // The logo is optional, but a channel without a name is dropped along with its logo.
            if(name != null) {
                metadata = ChannelMetadata(name, logo)
            }

            return metadata
        }

        /**
         * Create [Metadata] using [jsonObject].
         *
         * @param[jsonObject] Json object to use in creating [Metadata].
         */
        fun create(jsonObject: JSONObject?): Metadata? {
            if(jsonObject == null) {
                return null
            }

            val type = Utils.stringOrNull(jsonObject, "type")
            val title = Utils.stringOrNull(jsonObject, "title")
            val description = Utils.stringOrNull(jsonObject, "description")
            val images = mapImages(jsonObject.optJSONArray("images"))
            val posterImage = mapImage(jsonObject.optJSONObject("posterImage"))
            val releaseDate = Utils.stringOrNull(jsonObject, "releaseDate")
            val seriesInfo = mapSeries(jsonObject.optJSONObject("series"))
            val sectionInfo = mapSection(jsonObject.optJSONObject("sectionInfo"))
            val channelInfo = mapChannel(jsonObject.optJSONObject("channelInfo"))

            // Example: {"title":"X"} yields Metadata with the Unknown type string, while
            // {"images":[{"url":"u"}]} alone yields null even though the images were parsed.
            return if(type != null || title != null || description != null) {
                Metadata(type ?: MetadataTypes.Unknown.toString(), title, description, images, posterImage, releaseDate, seriesInfo, sectionInfo, channelInfo)
            } else {
                null
            }
        }

        /**
         * Create [Metadata] using [jsonString].
         *
         * @param[jsonString] Json string to use in creating [Metadata].
         */
        fun create(jsonString: String): Metadata? {
            // Malformed text is logged and turned into null instead of propagating the exception.
            val jsonObject = try {
                JSONObject(jsonString)
            }
            catch(e: Exception) {
                logger.error("create(jsonString)", "Failed to parse json, Exception: $e")
                return null
            }
            return create(jsonObject)
        }
    }
}
