/*
 * Reads the pause and seek restriction flags from JSON into StreamRestrictions and never returns
 * null.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.dto.StreamRestrictions
import org.json.JSONObject

class StreamRestrictionsMapper {
    companion object {
        fun map(streamRestrictions: JSONObject?): StreamRestrictions {
            if (streamRestrictions != null) {
                // Each flag that is absent or not a boolean reads as false.
                return StreamRestrictions(
                    pause = streamRestrictions.optBoolean("pause", false),
                    seek = streamRestrictions.optBoolean("seek", false),
                )
            }

            // A null object yields StreamRestrictions built with its own defaults.
            return StreamRestrictions()
        }
    }
}
