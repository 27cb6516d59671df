package se.tv4.nordicplayer.ads

import se.tv4.nordicplayer.video.RawTime

/**
 * An Ad Break Marker. These are used internally in the player to always be able
 * to figure out exactly where to put the boundaries for the ad break.
 *
 */
data class InternalAdBreakMarker(
    val startTime: RawTime, // the relative time when the ad break starts
    val duration: RawTime? // the duration of the ad break
)
