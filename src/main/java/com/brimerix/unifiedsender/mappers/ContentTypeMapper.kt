/*
 * Turns a raw content type string into a ContentTypes constant by exact match against each
 * constant's toString() form.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.ContentTypes

class ContentTypeMapper {

    companion object {
        fun map(contentType: String?): ContentTypes {
            // Only exact, case-sensitive matches succeed; null or any other text gives Unknown.
            return when (contentType) {
                ContentTypes.AudioMp4.toString() -> ContentTypes.AudioMp4
                ContentTypes.Dash.toString() -> ContentTypes.Dash
                ContentTypes.Hls.toString() -> ContentTypes.Hls
                ContentTypes.TextVtt.toString() -> ContentTypes.TextVtt
                ContentTypes.VideoMp4.toString() -> ContentTypes.VideoMp4
                else -> ContentTypes.Unknown
            }
        }
    }
}
