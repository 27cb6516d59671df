package se.tv4.nordicplayer.trickplay

/**
 * A trick play frame shown at [timeMs], taken from a region of the image at [path].
 */
internal data class TrickPlayImage(
    val timeMs: Long,
    val path: String,
    val regionX: Int,
    val regionY: Int,
    val regionWidth: Int,
    val regionHeight: Int
)
