package se.tv4.nordicplayer.ads.vmap.bitrate

/**
 * Holder used for selection of the correct file based on the bandwidth bitrate
 */
internal data class AdData(
    val url: String,
    val bitrateKbps: Long?,
)
