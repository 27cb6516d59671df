/*
 * Carries session, endpoint, interval and content settings for one video; sessionId is the only
 * field that may be null.
 */
package se.tv4.nordicplayer.video.tracking

data class NordicVideoTrackingMetadata(
    val sessionId: String?,
    val endpointUrl: String,
    val anonymousEndpointUrl: String,
    val progressIntervalMs: Long,
    val serviceName: String,
    val isLive: Boolean,
    val videoId: String,
    val entityType: String
)
