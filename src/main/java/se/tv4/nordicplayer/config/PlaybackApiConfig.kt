/*
 * Holds the endpoint URL and string fields for service, model, protocol and DRM.
 */
package se.tv4.nordicplayer.config

data class PlaybackApiConfig(
    val endpointUrl: String,
    val service: String,
    val model: String,
    val protocol: String,
    val drm: String,
)
