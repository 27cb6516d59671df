package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.dto.EpochInformation
import org.json.JSONObject

class EpochInformationMapper {

    companion object {
        /**
         * Map json in to a corresponding [EpochInformation] object if possible.
         *
         * @param epochInformation The json holding the start and end values
         * @return The corresponding [EpochInformation] or `null` when the json or either value is missing
         */
        fun map(epochInformation: JSONObject?): EpochInformation? {
            // Both keys must be present. Even so, getDouble throws JSONException when a value
            // cannot be read as a number, e.g. "start": "abc".
            if (epochInformation != null && epochInformation.has("start") && epochInformation.has("end")) {
                return EpochInformation(
                    epochInformation.getDouble("start"),
                    epochInformation.getDouble("end")
                )
            }

            return null
        }
    }
}
