/*
 * Builds a Cast MediaLoadRequestData from a Load: map wraps the content in a MediaInfo, sets
 * autoplay and the custom data from CustomDataFactory, and adds a start position only when
 * currentTime is present.
 */
package com.brimerix.unifiedsender.mappers

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.brimerix.unifiedsender.dto.request.Load
import com.brimerix.unifiedsender.factories.CustomDataFactory

class LoadRequestMapper {

    companion object {
        private fun mapMediaInfo(load: Load): MediaInfo {
            val contentValue = load.content
            val metadataValue = MetadataMapper.map(contentValue.metadata)

            // The same contentId serves as both the media content id and the entity.
            val builder = MediaInfo.Builder(contentValue.contentId).setEntity(contentValue.contentId)

            // When MetadataMapper yields null, the MediaInfo is built without metadata.
            if (metadataValue != null) {
                builder.setMetadata(metadataValue)
            }

            return builder.build()
        }

        /**
         * Map a [Load] instance to a cast [MediaLoadRequestData] instance.
         * @param load A [Load] instance.
         * @return A corresponding [MediaLoadRequestData] instance.
         */
        fun map(load: Load): MediaLoadRequestData {
            val builder = MediaLoadRequestData.Builder().setAutoplay(load.autoplay)
                .setMediaInfo(mapMediaInfo(load)).setCustomData(CustomDataFactory.create(load))

            val currentTimeValue = load.currentTime
            if (currentTimeValue != null) {
                // Seconds become milliseconds, truncated toward zero: 12.3456 gives 12345.
                builder.setCurrentTime((currentTimeValue * 1000).toLong())
            }

            return builder.build()
        }
    }
}
