/*
 * Holds a single endpoint URL string as an immutable value.
 */
package se.tv4.nordicplayer.video.tracking

data class KantarTrackingMetadata(
    val endpointUrl: String
)
