/*
 * Groups the per-service tracking configs; each defaults to null, so a caller can leave any of
 * them out.
 */
package se.tv4.nordicplayer.config.tracking

public data class TrackingConfig(
    val npawTrackingConfig: NpawTrackingConfig? = null,
    val nielsenTrackingConfig: NielsenTrackingConfig? = null,
    val nordicVideoTrackingConfig: NordicVideoTrackingConfig? = null,
    val kilkayaTrackingConfig: KilkayaTrackingConfig? = null,
)
