/*
 * Pulse ad settings: required video metadata plus required ad-break bumper URLs.
 */
package se.tv4.nordicplayer.video.ads

data class PulseAdsMetadata(
    val videoMetadata: PulseAdsVideoMetadata,
    val adBreakBumpers: AdBreakBumpers,
)
