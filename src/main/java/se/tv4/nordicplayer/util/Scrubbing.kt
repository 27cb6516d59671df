/*
 * Turns how long a scrub gesture has lasted into a target playback position by walking an ordered
 * list of phases. startScrub records the start time, start position, video duration and direction.
 * updateCurrentScrubTime then advances the current time as the gesture continues.
 * getCurrentScrubPositionMs gives each phase its slice of the elapsed time and adds up the scrub
 * amounts. cancelScrub clears this state but keeps videoDurationMs.
 */
package se.tv4.nordicplayer.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.util.ScrubbingDirection.REWIND
import se.tv4.nordicplayer.util.ScrubbingPhase.PercentageSteps
import se.tv4.nordicplayer.util.ScrubbingPhase.SingleStep
import se.tv4.nordicplayer.util.ScrubbingPhase.TimeSteps

class Scrubbing(private val phases: List<ScrubbingPhase>) {
    /**
     * Null whenever no scrub is active; set by startScrub and cleared by cancelScrub.
     */
    private val _scrubbingDirection = MutableStateFlow<ScrubbingDirection?>(null)
    internal val scrubbingDirection: StateFlow<ScrubbingDirection?> = _scrubbingDirection

    private var scrubbingStartTimestampMs: Long? = null
    private var currentScrubTimestampMs: Long? = null
    private var startAtPositionMs: Long? = null
    private var videoDurationMs: Long? = null

    internal fun updateCurrentScrubTime(scrubTimestampMs: Long = System.currentTimeMillis()) {
        currentScrubTimestampMs = scrubTimestampMs
    }

    /**
     * Example with LONG_VIDEO_PHASES, 500 ms elapsed and a 3,600,000 ms video: SingleStep uses 200
     * ms and adds 10,000. TimeSteps uses the remaining 300 ms and adds 10,000*300/100 = 30,000.
     * PercentageSteps gets 0 ms and adds 0, so the total is 40,000.
     */
    internal fun getCurrentScrubPositionMs(): Long? {
        val startAtPositionMs = startAtPositionMs ?: return null
        val videoDurationMs = videoDurationMs ?: return null
        val scrubbingStartTimestamp = scrubbingStartTimestampMs ?: return null
        val currentScrubbingTimestamp = currentScrubTimestampMs ?: return null

        var totalTimeScrubbed = 0L
        var timeElapsedSinceStart = (currentScrubbingTimestamp - scrubbingStartTimestamp)
        // Calculate time scrubbed for each phase
        phases.forEach {
            // Phases reached with zero time left still run, so a SingleStep phase adds its whole
            // step even at 0 ms elapsed.
            if (timeElapsedSinceStart >= 0) {
                val timeScrubbedSincePhaseStart =
                    it.durationMs?.let { duration -> timeElapsedSinceStart.coerceAtMost(duration) } ?: timeElapsedSinceStart

                totalTimeScrubbed += it.getScrubAmountMs(timeScrubbedSincePhaseStart, STEP_DURATION_MS, videoDurationMs)
                timeElapsedSinceStart -= timeScrubbedSincePhaseStart
            }
        }
        val direction = _scrubbingDirection.value
        // REWIND subtracts; FAST_FORWARD or a null direction adds. The result is clamped to
        // 0..videoDurationMs.
        return (if (direction == REWIND) {
            // Scrubbing backwards
            startAtPositionMs - totalTimeScrubbed
        } else {
            // Scrubbing forwards
            startAtPositionMs + totalTimeScrubbed
        }).coerceIn(0L, videoDurationMs)
    }

    internal fun isSingleStepScrub(): Boolean {
        val scrubbingStartTimestamp = scrubbingStartTimestampMs ?: return false
        val currentScrubbingTimestamp = currentScrubTimestampMs ?: return false

        var timeElapsedSinceStart = currentScrubbingTimestamp - scrubbingStartTimestamp
        // Find current phase and check whether it is a single step
        phases.forEach {
            // A phase with a null duration ends the search, so it must be last. With
            // LONG_VIDEO_PHASES, 200 ms gives 0, which still counts as SingleStep. 250 ms falls
            // into TimeSteps, so the method returns false.
            timeElapsedSinceStart -= (it.durationMs ?: 0)
            if (timeElapsedSinceStart <= 0 || it.durationMs == null) {
                return it is SingleStep
            }
        }
        return false
    }

    internal fun startScrub(direction: ScrubbingDirection, startAtPositionMs: Long, videoDurationMs: Long) {
        // Clears any earlier scrub first so no old timestamps leak into the new one.
        cancelScrub()
        scrubbingStartTimestampMs = System.currentTimeMillis()
        this.startAtPositionMs = startAtPositionMs
        this.videoDurationMs = videoDurationMs
        _scrubbingDirection.value = direction
        // Sets the current time right away so a position can be read at once; elapsed time is then
        // about 0, which applies only the first SingleStep.
        updateCurrentScrubTime()
    }

    internal fun cancelScrub() {
        scrubbingStartTimestampMs = null
        _scrubbingDirection.value = null
        currentScrubTimestampMs = null
        startAtPositionMs = null
    }

    companion object {
        /**
         * In milliseconds, which is ten minutes.
         */
        const val SHORT_VIDEO_MAX_DURATION = 600_000L

        const val SINGLE_TAP_SCRUB_DEBOUNCE_MS = 500L

        /**
         * TimeSteps and PercentageSteps apply one step for every 100 ms of elapsed scrub time.
         */
        private const val STEP_DURATION_MS = 100L

        // A single 10 s step during the first 200 ms, then 10 s steps during 1.5 s,
        // after that steps of 2 % of the video duration.
        val LONG_VIDEO_PHASES: List<ScrubbingPhase> = listOf(
            SingleStep(stepMs = 10_000L, durationMs = 200L),
            TimeSteps(durationMs = 1_500L, stepMs = 10_000L),
            PercentageSteps(durationMs = null, percentage = 0.02f)
        )

        // A single 5 s step during the first 200 ms, then 5 s steps.
        val SHORT_VIDEO_PHASES: List<ScrubbingPhase> = listOf(
            SingleStep(stepMs = 5_000L, durationMs = 200L),
            TimeSteps(durationMs = null, stepMs = 5_000L)
        )

        // Same phases as SHORT_VIDEO_PHASES
        val NEWS_SHORT_VIDEO_PHASES: List<ScrubbingPhase> = listOf(
            SingleStep(stepMs = 5_000L, durationMs = 200L),
            TimeSteps(durationMs = null, stepMs = 5_000L)
        )
    }
}
