/*
 * Bumper URLs for ad-break start and end; the end-of-prerolls URL may be null.
 */
package se.tv4.nordicplayer.video.ads

data class AdBreakBumpers(
    val adBreakStartBumperUrl: String,
    val adBreakEndBumperUrl: String,
    val endOfPrerollsBumperUrl: String? = null,
)
