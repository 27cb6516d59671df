package se.tv4.nordicplayer.ads.vmap.data

/**
 * Represents a single media file within a VAST Ad
 */
data class VastMediaFile(
    val type: String,
    val url: String,
    val bitrateKbps: Long?,
    val width: Int?,
    val height: Int?,
)
