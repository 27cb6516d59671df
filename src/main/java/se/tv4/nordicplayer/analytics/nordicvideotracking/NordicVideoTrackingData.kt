/*
 * Gson serializes these types, so the property names become JSON keys and the enums are written by
 * constant name, such as "SESSION_START". Renaming any of them changes what the collector
 * receives.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

/** One update sent to the Nordic video tracking collector, as JSON. */
data class NordicVideoTrackingData(
    val sequenceNumber: Int,
    val sessionId: String,
    val deviceId: String,
    val videoPlatform: NordicVideoTrackingVideoPlatform,
    val playerId: String,
    val videoId: String,
    val serviceName: String,
    val videoLength: Long,
    val currentPosition: Long,
    val live: Boolean,
    val ads: Boolean,
    val eventType: NordicVideoTrackingEventType,
    val entityType: String,
)

enum class NordicVideoTrackingEventType {
    SESSION_START,
    PROGRESS,
    SESSION_END,
}

enum class NordicVideoTrackingVideoPlatform {
    MOBILE,
    TABLET,
    BIGSCREEN,
}
