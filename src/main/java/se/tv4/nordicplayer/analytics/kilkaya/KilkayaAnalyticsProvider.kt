/*
 * Reports playback to the Kilkaya API: an AUTO event with zero view time when playback first
 * reaches PLAYING while resumed, and a STOP event with elapsed milliseconds on FINISHED. The
 * collectors share the start time, so a STOP is sent only after a start was recorded.
 */
package se.tv4.nordicplayer.analytics.kilkaya

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import se.tv4.nordicplayer.analytics.AnalyticsProvider
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackState

internal class KilkayaAnalyticsProvider(
    private val kilkayaApi: KilkayaApi,
    player: LocalPlayer,
    lifecycle: Lifecycle,
    coroutineScope: CoroutineScope,
    private val longLivingCoroutineScope: CoroutineScope,
) : AnalyticsProvider {

    /**
     * Null until a start is recorded and again after a STOP, so repeated FINISHED states send at
     * most one STOP per start.
     */
    private var videoStartTimeMs: Long? = null

    init {
        // Records the start of the first playback while the lifecycle is resumed
        coroutineScope.launch {
            // The block restarts on each resume, so take(1) allows one new start per resumed
            // period, overwriting any earlier start time.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                player.playbackState
                    .filter { it == PlaybackState.PLAYING }
                    .take(1)
                    .collectLatest {
                        videoStartTimeMs = System.currentTimeMillis()
                        track(KilkayaEventType.AUTO, 0L)
                    }
            }
        }
        coroutineScope.launch {
            player.playbackState
                .filter { it == PlaybackState.FINISHED }
                .collectLatest { trackVideoEnd() }
        }
        coroutineScope.launch { lifecycle.observeLifecycle(provider = this@KilkayaAnalyticsProvider) }
    }

    internal fun trackVideoEnd(): Unit? =
        videoStartTimeMs?.let { videoStartTime ->
            track(
                eventType = KilkayaEventType.STOP,
                viewLength = System.currentTimeMillis() - videoStartTime,
            )
            videoStartTimeMs = null
        }

    private fun track(
        eventType: KilkayaEventType,
        viewLength: Long,
    ): Job =
        longLivingCoroutineScope.launch {
            withContext(Dispatchers.IO) {
                kilkayaApi.sendEvent(
                    eventType = eventType,
                    viewTimeMs = viewLength,
                )
            }
        }
}
