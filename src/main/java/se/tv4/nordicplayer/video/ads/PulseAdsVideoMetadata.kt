/*
 * String fields default to empty and content form to longForm; contentId has no default, so it
 * must always be passed, possibly null.
 */
package se.tv4.nordicplayer.video.ads

data class PulseAdsVideoMetadata(
    val tags: String = "",
    val shares: String = "",
    val flags: String = "",
    val contentForm: String = "longForm",
    val contentId: String?
)
