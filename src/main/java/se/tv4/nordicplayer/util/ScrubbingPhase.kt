package se.tv4.nordicplayer.util

import kotlin.math.roundToLong

/**
 * Defines different scrubbing speeds and the durations they apply, i.e. they are cumulative
 */
sealed interface ScrubbingPhase {
    /**
     * Null means the phase never ends and takes all remaining scrub time.
     */
    val durationMs: Long?
    fun getScrubAmountMs(scrubDurationMs: Long, stepDurationMs: Long, videoDurationMs: Long): Long

    /**
     * Scrub a single fixed step of [stepMs] for the whole phase
     */
    data class SingleStep(
        private val stepMs: Long,
        override val durationMs: Long?
    ) : ScrubbingPhase {
        /**
         * The same amount whatever the elapsed time, even zero.
         */
        override fun getScrubAmountMs(scrubDurationMs: Long, stepDurationMs: Long, videoDurationMs: Long): Long = stepMs
    }

    /**
     * Scrub in number of milliseconds per step duration of player scrubbing
     */
    data class TimeSteps(
        override val durationMs: Long?,
        private val stepMs: Long
    ) : ScrubbingPhase {
        /**
         * Integer division rounds down, so with stepMs 10,000 and 150 ms elapsed the result is
         * 15,000, not 15,000 plus the part of a step.
         */
        override fun getScrubAmountMs(scrubDurationMs: Long, stepDurationMs: Long, videoDurationMs: Long): Long =
            stepMs * scrubDurationMs / stepDurationMs
    }

    /**
     * Scrub in a percentage of the video duration per step duration of player scrubbing
     */
    data class PercentageSteps(
        override val durationMs: Long?,
        private val percentage: Float
    ) : ScrubbingPhase {
        override fun getScrubAmountMs(scrubDurationMs: Long, stepDurationMs: Long, videoDurationMs: Long): Long =
            (videoDurationMs * percentage).roundToLong() * scrubDurationMs / stepDurationMs
    }
}
