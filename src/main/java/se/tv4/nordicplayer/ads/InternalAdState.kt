/*
 * Closed set of ad states, so a when over InternalAdState can handle every case without an else
 * branch.
 */
package se.tv4.nordicplayer.ads

import kotlin.time.Duration

/**
 * The internal state of advertisements on the player.
 */
sealed class InternalAdState {
    object Uninitialized : InternalAdState()
    object NoOngoingAd : InternalAdState()
    data class NonStitchedAdBreak(val tag: Long, val isSeen: Boolean) : InternalAdState()
    data class FillerAd(val tag: Long) : InternalAdState()
    /**
     * Only state that carries the ad itself; rawPosition may be null.
     */
    data class OngoingAd(
        val ad: Ad,
        val adPositionMs: Long,
        val showAdLabel: Boolean,
        val rawPosition: Duration?
    ) : InternalAdState()
}
