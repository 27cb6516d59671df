/*
 * Builds a SeekableRange either from the Cast MediaStatus live seekable range or from a JSON
 * object, and returns null when the source has none.
 */
package com.brimerix.unifiedsender.mappers

import com.google.android.gms.cast.MediaStatus
import com.brimerix.unifiedsender.dto.SeekableRange
import org.json.JSONObject

class SeekableRangeMapper {
    companion object {
        fun map(mediaStatus: MediaStatus): SeekableRange? {
            val liveSeekableRange = mediaStatus.liveSeekableRange
            return if (liveSeekableRange != null) {
                // The Cast range is in milliseconds and is stored as seconds, so a startTime of
                // 120000 becomes 120.0.
                SeekableRange(
                    start = liveSeekableRange.startTime / 1000.0,
                    end = liveSeekableRange.endTime / 1000.0,
                    liveDone = liveSeekableRange.isLiveDone,
                    movingWindow = liveSeekableRange.isMovingWindow
                )
            } else {
                null
            }
        }

        fun map(seekableRange: JSONObject?): SeekableRange? {
            if (seekableRange != null) {
                // Here start and end are required, because getDouble throws JSONException when
                // either is missing or not numeric. Their values are used without scaling. A
                // missing isLiveDone reads as false and a missing isMovingWindow as true.
                return SeekableRange(
                    start = seekableRange.getDouble("start"),
                    end = seekableRange.getDouble("end"),
                    liveDone = seekableRange.optBoolean("isLiveDone"),
                    movingWindow = seekableRange.optBoolean("isMovingWindow", true)
                )
            }

            return null
        }
    }
}
