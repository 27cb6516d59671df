/*
 * Builds a ReceiverError from a receiver's JSON error object, or returns null when there is none.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.dto.ReceiverError
import org.json.JSONObject

class ReceiverErrorMapper {
    companion object {
        fun map(error: JSONObject?): ReceiverError? {
            if (error != null) {
                // An absent or unreadable fatal flag counts as fatal. Absent string fields take
                // optString's default rather than null.
                return ReceiverError(
                    code = error.optString("code"),
                    displayMessage = error.optString("displayMessage"),
                    message = error.optString("message"),
                    origin = error.optString("origin"),
                    fatal = error.optBoolean("fatal", true),
                )
            }
            return null
        }
    }
}
