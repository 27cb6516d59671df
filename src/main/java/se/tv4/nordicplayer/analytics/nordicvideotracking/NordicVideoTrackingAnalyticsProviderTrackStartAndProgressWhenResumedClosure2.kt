/*
 * Reports the start of a playback session, then keeps reporting progress. It first collects one
 * value from playbackInfoFlow and sends SESSION_START with that position and duration. After that
 * it collects the flow again, sampled at the provider's interval and paired with the end-credits
 * state. A PROGRESS event is sent for each pair whose state is END_CREDITS_NOT_STARTED.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.take
import se.tv4.nordicplayer.state.EndCreditsState

internal class NordicVideoTrackingAnalyticsProviderTrackStartAndProgressWhenResumedClosure2(
    private val playbackInfoFlow: Flow<PlaybackPositionUpdate>,
    private val provider: NordicVideoTrackingAnalyticsProvider,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Track just once on start.
        playbackInfoFlow.take(1).collect { value ->
            provider.trackEvent(
                NordicVideoTrackingEventType.SESSION_START,
                value.position,
                value.duration,
            )
        }

        // sample emits at most the latest position per interval; with 10000 ms that is at most one
        // value every ten seconds. combine waits for both flows to emit, then re-emits whenever
        // either one changes. So a change in end-credits state alone also produces a pair.
        val progressFlow = playbackInfoFlow.sample(provider.trackingMetadata.progressIntervalMs)
            .combine(provider.player.endCreditsState) { position, endCreditsState -> position to endCreditsState }

        // Progress is only tracked while the end credits have not started.
        progressFlow
            .filter { (_, endCreditsState) -> endCreditsState == EndCreditsState.END_CREDITS_NOT_STARTED }
            .collect { value ->
                val (playbackInfo) = value

                // Only the PlaybackPositionUpdate half of the pair is used; the end-credits state
                // has already done its job in the filter.
                provider.trackEvent(
                    NordicVideoTrackingEventType.PROGRESS,
                    playbackInfo.position,
                    playbackInfo.duration,
                )
            }
    }
}
