/*
 * Keeps an SSAI stream's info and an estimated live duration current while the lifecycle is
 * resumed. With a refresh URL, each resume restarts two coroutines: one reloads the info through
 * the video service every five seconds, and the other adds the time since the last load to that
 * info's duration every 100 ms. The repeatWhenStopped callback and destroy both cancel these jobs.
 * Without a URL, both flows keep their initial values.
 */
package se.tv4.nordicplayer.player.ssai

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.repeatWhenStopped
import se.tv4.nordicplayer.video.SsaiStreamInfo
import timber.log.Timber

class StreamInfoRefreshHandler(
    initialStreamInfo: SsaiStreamInfo,
    streamInfoUrl: String?,
    private val videoService: VideoService,
    parentLifecycle: Lifecycle,
) {

    private val lifecycle = DestroyableLifecycleWrapper(parentLifecycle)
    private val coroutineScope = lifecycle.lifecycleScope

    private val _streamInfo = MutableStateFlow<SsaiStreamInfo?>(initialStreamInfo)
    val streamInfo = _streamInfo.asStateFlow()

    private val _durationMs = MutableStateFlow(initialStreamInfo.durationMs)
    val durationMs = _durationMs.asStateFlow()

    /**
     * Reset after every load attempt, including failed ones; the duration job measures elapsed
     * time from it.
     */
    var currentStreamInfoLoadTimeMsEpoch = System.currentTimeMillis()
        private set

    init {
        if (streamInfoUrl != null) {
            coroutineScope.launch {
                launch {
                    // The refresh jobs go into the outer scope, not this block, so leaving RESUMED
                    // does not cancel them; the callback below or destroy does.
                    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        handleStreamInfoRefreshing(streamInfoUrl)
                    }
                }
                launch {
                    lifecycle.lifecycle.repeatWhenStopped {
                        cancelJobs()
                    }
                }
            }
        }
    }

    private var refreshStreamInfoJob: Job? = null
    private var refreshDurationJob: Job? = null

    private fun handleStreamInfoRefreshing(streamInfoUrl: String) {
        // Cancelling first keeps repeated resumes from stacking duplicate loops.
        cancelJobs()
        refreshStreamInfoJob = coroutineScope.launch {
            // The constructor's info counts as the first load, so the first reload waits a full
            // interval.
            delay(INFO_REFRESH_INTERVAL_MS)
            while (true) {
                _streamInfo.value = withContext(Dispatchers.IO) {
                    try {
                        videoService.loadLiveStreamInfo(streamInfoUrl)
                    } catch (e: Exception) {
                        Timber.e(e, "Live info refresh error")
                        // A failed load sets the info to null, which freezes durationMs until a
                        // later load succeeds.
                        null
                    }
                }
                currentStreamInfoLoadTimeMsEpoch = System.currentTimeMillis()
                delay(INFO_REFRESH_INTERVAL_MS)
            }
        }
        refreshDurationJob = coroutineScope.launch {
            while (true) {
                val streamDurationMs = _streamInfo.value?.durationMs
                if (streamDurationMs != null) {
                    // For example, a 60000 ms duration loaded 2500 ms ago gives 62500 ms.
                    val millisPassedSinceLatestStreamInfoLoad = System.currentTimeMillis() - currentStreamInfoLoadTimeMsEpoch
                    val updatedDuration = streamDurationMs + millisPassedSinceLatestStreamInfoLoad
                    _durationMs.value = updatedDuration
                }
                delay(DURATION_REFRESH_INTERVAL_MS)
            }
        }
    }

    private fun cancelJobs() {
        refreshStreamInfoJob?.cancel()
        refreshStreamInfoJob = null
        refreshDurationJob?.cancel()
        refreshDurationJob = null
    }

    fun destroy() {
        // Cancelled explicitly because the jobs outlive the repeatOnLifecycle block.
        cancelJobs()
        lifecycle.destroy()
    }

    companion object {
        private const val DURATION_REFRESH_INTERVAL_MS = 100L
        private const val INFO_REFRESH_INTERVAL_MS = 5000L
    }
}
