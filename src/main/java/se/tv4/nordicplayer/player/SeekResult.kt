/*
 * Models the possible seek targets as a closed set, each exposing an optional playhead; only
 * StartOver and ToPosition always carry one.
 */
package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.video.RawTime
import kotlin.time.Duration.Companion.milliseconds

internal sealed class SeekResult {
    abstract val playhead: RawTime?

    data object DefaultPosition : SeekResult() {
        override val playhead: RawTime? = null
    }

    data class Origin(override val playhead: RawTime?, val startAtLiveEdge: Boolean) : SeekResult()

    data object StartOver : SeekResult() {
        /**
         * Start over fixes the playhead at zero milliseconds instead of leaving it null.
         */
        override val playhead: RawTime = RawTime(0.milliseconds)
    }

    data object Live : SeekResult() {
        override val playhead: RawTime? = null
    }

    data class ToPosition(override val playhead: RawTime) : SeekResult()
}
