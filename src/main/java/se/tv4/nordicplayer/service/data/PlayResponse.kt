/*
 * Gson maps the whole play response from JSON into this type, nesting bumpers, breakpoint items,
 * metadata and the playback item.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys differ from the property names, so items fills mediaBreakpoints and
 * playbackItem fills playback, and the nullable types mark the blocks that may be absent.
 */
data class PlayResponse(
    @SerializedName("id") val assetId: String,
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("bumpers") val adBreakBumpers: AdBreakBumpers,
    @SerializedName("items") val mediaBreakpoints: List<MediaBreakpoint>,
    @SerializedName("metadata") val metadata: Metadata,
    @SerializedName("playbackItem") val playback: Playback,
    @SerializedName("trackingData") val trackingData: TrackingData?,
    @SerializedName("userTier") val userTier: UserTier?,
    @SerializedName("contentRating") val contentRating: ContentRatingData?,
    @SerializedName("capabilities") val playbackCapabilities: PlaybackCapabilitiesData?
)
