package se.tv4.nordicplayer.video

/**
 * Used to keep track of the ad index in the media assets.
 */
@JvmInline
value class TrackedAdIndex(
    val value: Int,
)
