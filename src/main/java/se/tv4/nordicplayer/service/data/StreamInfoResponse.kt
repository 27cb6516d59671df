/*
 * Describes a stream's timing state for Gson to fill from JSON.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import se.tv4.nordicplayer.service.adapter.EpochTimeAdapter

/**
 * startTime and liveEdge pass through EpochTimeAdapter into Longs, while durationMs is read as a
 * plain number; adBreaks may be null.
 */
data class StreamInfoResponse(
    @SerializedName("startTime")
    @JsonAdapter(EpochTimeAdapter::class)
    val startTimeMsEpoch: Long,
    @SerializedName("liveEdge")
    @JsonAdapter(EpochTimeAdapter::class)
    val liveEdgeTimeMsEpoch: Long,
    @SerializedName("durationMs")
    val durationMs: Long,
    @SerializedName("ended")
    val ended: Boolean,
    @SerializedName("adBreaks")
    val adBreaks: List<StreamInfoAdBreak>?,
)
