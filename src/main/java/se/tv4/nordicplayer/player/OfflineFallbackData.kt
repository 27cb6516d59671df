/*
 * Descriptive fallback data for an asset; startAsset takes it and passes it unchanged to the
 * playback loader along with the asset id.
 */
package se.tv4.nordicplayer.player

import kotlin.time.Duration

import se.tv4.nordicplayer.video.tracking.VideoTrackingMetadata

data class OfflineFallbackData(
    val title: String,
    val description: String,
    val duration: Duration,
    val videoTrackingMetadata : VideoTrackingMetadata?
)
