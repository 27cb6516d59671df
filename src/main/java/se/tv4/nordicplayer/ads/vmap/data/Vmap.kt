package se.tv4.nordicplayer.ads.vmap.data

/**
 * Represents the fields we care about from the VMAP payload: its ad breaks
 */
internal data class Vmap(
    val adBreaks: List<VmapAdBreak>,
)
