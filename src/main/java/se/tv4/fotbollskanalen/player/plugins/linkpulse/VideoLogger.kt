/*
 * Sends video load, play, progress and end events to a DataloggerApi for one video on one page,
 * with positions given in seconds. logInit must be called first, because every other call does
 * nothing while the API is null. logPlay, logTime and logEnd share the last position and duration
 * seen and the last position reported. Progress updates are limited to at least one every five
 * seconds of play, and positions are rounded down to multiples of five seconds. Ending the MAIN
 * category drops the API, which makes isEnded true again.
 */
package se.tv4.fotbollskanalen.player.plugins.linkpulse

import com.linkpulse.apis.DataloggerApi

import kotlin.math.floor

import se.tv4.fotbollskanalen.extensions.VideoCategory
import se.tv4.fotbollskanalen.extensions.VideoInfo
import se.tv4.fotbollskanalen.extensions.logVideoEnd
import se.tv4.fotbollskanalen.extensions.logVideoLoad
import se.tv4.fotbollskanalen.extensions.logVideoPlay
import se.tv4.fotbollskanalen.extensions.logVideoTimeUpdate

import timber.log.Timber

class VideoLogger(
    private val pageUrl: String,
    private val videoInfo: VideoInfo,
    private val loggedIn: Boolean = false
) {
    private var currentTime = 0L
    private var currentDuration = 0L
    private var reportedTime = 0L
    private var dataloggerApi: DataloggerApi? = null
    private val progressInterval = 5L

    /**
     * True both before logInit and after a MAIN logEnd.
     */
    val isEnded: Boolean
        get() = dataloggerApi == null

    fun logInit() {
        Timber.d("logInit - title: %s", videoInfo.title)
        dataloggerApi = DataloggerApi()
    }

    fun logLoad(videoCategory: VideoCategory, duration: Long) {
        Timber.d("logLoad - type: %s, duration: %s", videoCategory.name, duration)
        // Resets the stored position to 0 but keeps the last reported position.
        saveCurrentTime(time = 0, duration = duration)
        dataloggerApi?.logVideoLoad(
            pageUrl = pageUrl,
            category = videoCategory,
            videoInfo = videoInfo,
            durationSec = duration.toInt(),
            loggedIn = loggedIn
        )
    }

    fun logPlay(videoCategory: VideoCategory, time: Long, duration: Long, seeked: Boolean) {
        Timber.d(
            "logPlay - type: %s, time: %ds, duration: %ds, seeked: %s",
            videoCategory.name, time, currentDuration, seeked
        )
        saveCurrentTime(time, duration)
        dataloggerApi?.logVideoPlay(
            pageUrl = pageUrl,
            category = videoCategory,
            videoInfo = videoInfo,
            positionSec = time.snapTime,
            durationSec = duration.toInt(),
            seeked = seeked,
            loggedIn = loggedIn
        )
        // A play event counts as a report, so after a seek the five-second progress interval is
        // measured from the new position.
        saveReportedTime(time)
    }

    fun logTime(videoCategory: VideoCategory, time: Long, duration: Long) {
        // The position is stored even when no update is sent, so logEnd reports the latest
        // position.
        saveCurrentTime(time, duration)
        if (!shouldReportUpdate(time)) return
        Timber.d("logTime - type: %s, time: %ds", videoCategory.name, time)
        dataloggerApi?.logVideoTimeUpdate(
            pageUrl = pageUrl,
            category = videoCategory,
            videoInfo = videoInfo,
            positionSec = time.snapTime,
            durationSec = duration.toInt(),
            loggedIn = loggedIn
        )
        saveReportedTime(time)
    }

    fun logEnd(videoCategory: VideoCategory) {
        Timber.d(
            "logEnd - type: %s, time: %ds, last reported time: %ds",
            videoCategory.name, currentTime, reportedTime
        )
        dataloggerApi?.logVideoEnd(
            pageUrl = pageUrl,
            category = videoCategory,
            videoInfo = videoInfo,
            positionSec = currentTime.snapTime,
            lastReportedPositionSec = reportedTime.snapTime,
            durationSec = currentDuration.toInt(),
            loggedIn = loggedIn
        )
        // Ending any other category keeps the API alive for further events.
        if (videoCategory == VideoCategory.MAIN) dataloggerApi = null
    }

    /**
     * Worked through: a delta of 7 becomes 14 halves, then 10, then 5, which reports; a delta of 4
     * gives 0, which does not; a negative delta after a backward seek never reports until logPlay
     * resets the reported time.
     */
    private fun shouldReportUpdate(time: Long): Boolean {
        // Time since the last report, rounded down to a multiple of 5 seconds
        val totalSeconds = Math.rint((time - reportedTime).toDouble()) / 0.5
        val intervalGroups = floor(totalSeconds / 10) * 10
        val interval = intervalGroups * 0.5

        return if (interval >= progressInterval) {
            Timber.d(
                "shouldReportUpdate - interval: %s, time: %s, delta: %s",
                interval, time.snapTime, time - reportedTime
            )
            true
        } else false
    }

    /**
     * Rounds down to a multiple of five, for example 23 to 20 and -3 to -5.
     */
    private val Long.snapTime: Int
        get() = (floor(this / progressInterval.toDouble()) * progressInterval).toInt()

    private fun saveCurrentTime(time: Long, duration: Long) {
        currentTime = time
        currentDuration = duration
    }

    private fun saveReportedTime(time: Long) {
        reportedTime = time
    }
}
