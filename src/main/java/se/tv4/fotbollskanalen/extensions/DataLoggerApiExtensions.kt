/*
 * Extension functions on DataloggerApi report four video lifecycle events (load, play, time update
 * and end) by calling logVideo with a fixed argument layout. Each one writes a Timber debug line
 * on the calling thread and then launches a fire-and-forget coroutine on the IO dispatcher, so the
 * caller returns at once. The functions share the channelName helper and the file-private
 * customerIdentifier. For live videos the position and duration are sent as 0. The code does not
 * enforce any order between the events.
 */
package se.tv4.fotbollskanalen.extensions

import com.linkpulse.apis.DataloggerApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The load event always sends position 0 and seeked "false". The duration is zeroed for live
 * video, so durationSec 300 on a live stream is sent as 0.
 */
fun DataloggerApi.logVideoLoad(
    pageUrl: String,
    category: VideoCategory,
    videoInfo: VideoInfo,
    durationSec: Int,
    loggedIn: Boolean
) {

    Timber.d(
        "logVideoLoad - category: %s, duration: %s, title: %s",
        category.operation,
        durationSec,
        videoInfo.title
    )
    // A new scope is created on every call and is not tied to any lifecycle, so the job is not
    // cancelled along with the caller.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            logVideo(
                pageUrl,
                customerIdentifier,
                channelName(loggedIn),
                VideoLogType.LOAD.operation,
                videoInfo.videoUrl,
                0,
                "false",
                1,
                category.operation,
                videoInfo.pageType(),
                videoInfo.programNid,
                null,
                null,
                videoInfo.title,
                videoInfo.imageUrl,
                if (videoInfo.isLive) 0 else durationSec,
                ""
            )
        } catch (e: Throwable) {
            // Catching Throwable means a failure inside logVideo is only logged and never
            // propagates out of the coroutine.
            Timber.e(e)
        }
    }
}

/**
 * Seeked is reported as "true" only if the user seeked past the start. For example, seeked=true at
 * positionSec 0 sends "false".
 */
fun DataloggerApi.logVideoPlay(
    pageUrl: String,
    category: VideoCategory,
    videoInfo: VideoInfo,
    positionSec: Int,
    durationSec: Int,
    seeked: Boolean,
    loggedIn: Boolean
) {

    Timber.d(
        "logVideoPlay - category: %s, position: %s, duration: %s,  seeked: %s, title: %s",
        category.operation,
        positionSec,
        durationSec,
        seeked,
        videoInfo.title
    )
    CoroutineScope(Dispatchers.IO).launch {
        try {
            logVideo(
                pageUrl,
                customerIdentifier,
                channelName(loggedIn),
                VideoLogType.PLAY.operation,
                videoInfo.videoUrl,
                if (videoInfo.isLive) 0 else positionSec,
                if (seeked && positionSec > 0) "true" else "false",
                1,
                category.operation,
                videoInfo.pageType(),
                videoInfo.programNid,
                null,
                null,
                videoInfo.title,
                videoInfo.imageUrl,
                if (videoInfo.isLive) 0 else durationSec,
                ""
            )
        } catch (e: Throwable) {
            Timber.e(e)
        }
    }
}

/**
 * This uses the same layout as play, but the seeked argument is always "false" for progress
 * reports.
 */
fun DataloggerApi.logVideoTimeUpdate(
    pageUrl: String,
    category: VideoCategory,
    videoInfo: VideoInfo,
    positionSec: Int,
    durationSec: Int,
    loggedIn: Boolean
) {

    Timber.d(
        "logVideoTimeUpdate - category: %s, position: %s, duration: %s,  title: %s",
        category.operation,
        positionSec,
        durationSec,
        videoInfo.title
    )
    CoroutineScope(Dispatchers.IO).launch {
        try {
            logVideo(
                pageUrl,
                customerIdentifier,
                channelName(loggedIn),
                VideoLogType.TIMEUPDATE.operation,
                videoInfo.videoUrl,
                if (videoInfo.isLive) 0 else positionSec,
                "false",
                1,
                category.operation,
                videoInfo.pageType(),
                videoInfo.programNid,
                null,
                null,
                videoInfo.title,
                videoInfo.imageUrl,
                if (videoInfo.isLive) 0 else durationSec,
                ""
            )
        } catch (e: Throwable) {
            Timber.e(e)
        }
    }


}

/**
 * lastReportedPositionSec only feeds the end flag. For example, positionSec 95 with last reported
 * 90 sends "1", while 90 with 90 sends "0".
 */
fun DataloggerApi.logVideoEnd(
    pageUrl: String,
    category: VideoCategory,
    videoInfo: VideoInfo,
    positionSec: Int,
    lastReportedPositionSec: Int,
    durationSec: Int,
    loggedIn: Boolean
) {

    Timber.d(
        "logVideoEnd - category: %s, position: %s, duration: %s, title: %s",
        category.operation,
        positionSec,
        durationSec,
        videoInfo.title
    )
    CoroutineScope(Dispatchers.IO).launch {
        try {
            logVideo(
                pageUrl,
                customerIdentifier,
                channelName(loggedIn),
                VideoLogType.END.operation,
                videoInfo.videoUrl,
                if (videoInfo.isLive) 0 else positionSec,
                "false",
                1,
                category.operation,
                videoInfo.pageType(),
                videoInfo.programNid,
                null,
                // "1" when the end position differs from the last reported one (never for live)
                if (videoInfo.isLive || positionSec == lastReportedPositionSec) "0" else "1",
                videoInfo.title,
                videoInfo.imageUrl,
                if (videoInfo.isLive) 0 else durationSec,
                ""
            )
        } catch (e: Throwable) {
            Timber.e(e)
        }
    }
}

/**
 * The channel label depends only on login state, and every logging call passes it as the third
 * argument.
 */
fun channelName(loggedIn: Boolean) =
    if (loggedIn) "mobile_android_app_auth" else "mobile_android_app"

/**
 * Private to this file and passed as the second argument to every logVideo call.
 */
private const val customerIdentifier = "YOUR_LINKPULSE_CUSTOMER_ID"
private const val debugEnabled = false
