/*
 * Marks one ad break by its start and end, each turned by EpochTimeAdapter from the adStart and
 * adEnd JSON values into a Long.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import se.tv4.nordicplayer.service.adapter.EpochTimeAdapter

data class StreamInfoAdBreak(
    @JsonAdapter(EpochTimeAdapter::class)
    @SerializedName("adStart")
    val adStartTimeMsEpoch: Long,
    @JsonAdapter(EpochTimeAdapter::class)
    @SerializedName("adEnd")
    val adEndTimeMsEpoch: Long,
)
