/*
 * Assembles a Stream from a receiver JSON object by handing each field to its own mapper. It
 * returns null only when the object itself is null.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.dto.Stream
import org.json.JSONObject

class StreamMapper {
    companion object {
        fun map(stream: JSONObject?): Stream? {
            if (stream != null) {
                // optString never returns null, so missing string fields reach the type mappers as
                // its default string. A JSONException from SeekableRangeMapper, raised when start
                // or end is missing, leaves this method uncaught. A missing
                // seekableRangeRestricted reads as false, and StreamRestrictionsMapper never
                // returns null, so streamRestrictions is always set.
                return Stream(
                    advertisementBreaks = AdvertisementBreakMapper.map(stream.optJSONArray("advertisementBreaks")),
                    advertisementType = AdvertisementTypeMapper.map(stream.optString("advertisementType")),
                    containerType = ContainerTypeMapper.map(stream.optString("containerType")),
                    contentType = ContentTypeMapper.map(stream.optString("contentType")),
                    encryption = EncryptionMapper.map(stream.optJSONObject("encryption")),
                    epochInformation = EpochInformationMapper.map(stream.optJSONObject("epochInformation")),
                    seekableRange = SeekableRangeMapper.map(stream.optJSONObject("seekableRange")),
                    seekableRangeRestricted = stream.optBoolean("seekableRangeRestricted", false),
                    streamRestrictions = StreamRestrictionsMapper.map(stream.optJSONObject("streamRestrictions")),
                    streamType = StreamTypeMapper.map(stream.optString("streamType"))
                )
            }

            return null
        }
    }
}
