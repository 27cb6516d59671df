/*
 * Polls a PRISM live ad-session endpoint on a fixed interval and publishes the merged list of ad
 * breaks as a flow. Polling runs only while the wrapped lifecycle is resumed. A stop cancels the
 * running job. destroy() cancels the job and ends the wrapper.
 */
package se.tv4.nordicplayer.ads.prism

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.Either
import se.tv4.nordicplayer.util.repeatWhenStopped

import timber.log.Timber

internal class PrismLiveAdBreakPoller(
    parentLifecycle: Lifecycle,
    private val config: PrismLivePollerConfig,
    private val prismLoaderService: PrismLoaderService,
) {
    /**
     * At most one polling job is kept, because handlePolling cancels the previous job before
     * storing a new one.
     */
    private var job: Job? = null

    private val lifecycle = DestroyableLifecycleWrapper(parentLifecycle)
    private val coroutineScope = lifecycle.lifecycleScope

    /**
     * Seeded with config.initialAdBreaks, so the first tracking URI is built from the last of
     * these, or from null when the list is empty.
     */
    private val _adBreaks = MutableStateFlow(config.initialAdBreaks)
    val adBreaks: Flow<List<PrismAdBreak>> = _adBreaks

    init {
        coroutineScope.launch {
            launch {
                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    handlePolling()
                }
            }
            launch {
                lifecycle.lifecycle.repeatWhenStopped {
                    cancelJobs()
                }
            }
        }
    }

    fun destroy() {
        cancelJobs()
        lifecycle.destroy()
    }

    private fun handlePolling() {
        cancelJobs()

        job = coroutineScope.launch {
            while (true) {
                // The delay runs before each request, so nothing is fetched right after a resume.
                delay(config.pollingInterval)

                config.toTrackingUri(_adBreaks.value.lastOrNull()?.end)?.let { trackingUri ->
                    when (val result = prismLoaderService.loadPrismAdSessionUpdate(trackingUri)) {
                        is Either.Success -> {
                            // With stored starts 10 and 40 and an update with starts 40 and 70,
                            // the result is 10, the new 40 and 70, because associateBy keeps the
                            // later entry for each key.
                            val sessionUpdate = result.value
                            // Ad breaks with the same start replace earlier ones
                            _adBreaks.update { adBreaks ->
                                (adBreaks + sessionUpdate.adBreaks)
                                    .associateBy { it.start }
                                    .values
                                    .sortedBy { it.start }
                            }
                        }
                        is Either.Error -> Timber.e("Failed to load PRISM LIVE ad session update: ${result.value}")
                    }
                } ?: run {
                    Timber.e("Failed to parse PRISM LIVE tracking URI")
                    // Polling stays off until the next resume starts a new job.
                    cancelJobs()

                    return@launch
                }
            }
        }
    }

    private fun cancelJobs() {
        job?.cancel()
        job = null
    }
}
