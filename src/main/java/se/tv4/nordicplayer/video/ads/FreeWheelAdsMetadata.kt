/*
 * Wraps FreeWheel video metadata, reusing the Pulse video metadata type.
 */
package se.tv4.nordicplayer.video.ads

data class FreeWheelAdsMetadata(
    val videoMetadata: PulseAdsVideoMetadata,
)
