package se.tv4.nordicplayer.video.tracking

/**
 * Metadata related to the video.
 *
 * Parameters:
 * [npawTrackingMetadata]        Optional npaw metadata used for tracking
 * [nielsenTrackingMetadata]     Optional nielsen metadata used for tracking
 * [nordicVideoTrackingMetadata] Optional nordic video metadata
 * [kilkayaTrackingMetadata]     Optional kilkaya metadata
 * [finnPanelTrackingMetadata]   Optional finnpanel metadata
 * [kantarTrackingMetadata]      Optional kantar metadata
 */
data class VideoTrackingMetadata(
    val npawTrackingMetadata: NpawTrackingMetadata? = null,
    val nielsenTrackingMetadata: NielsenTrackingMetadata? = null,
    val nordicVideoTrackingMetadata: NordicVideoTrackingMetadata? = null,
    val kilkayaTrackingMetadata: KilkayaTrackingMetadata? = null,
    val finnPanelTrackingMetadata: FinnPanelTrackingMetadata? = null,
    val kantarTrackingMetadata: KantarTrackingMetadata? = null,
)
