/*
 * Sends VAST tracking requests for ads and ad breaks. Each entry point looks up the indexed break
 * in the event's list. For ad events it then looks up the indexed ad. A null at any step ends the
 * call without tracking. Matching tracking entries are each sent in their own coroutine on the
 * supplied scope. Failures are only logged, so callers neither wait nor see errors.
 */
package se.tv4.nordicplayer.ads.vmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import se.tv4.nordicplayer.ads.prism.data.getOrNull
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEvent
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.ads.vmap.data.getOrNull
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.getHttpStatusCode
import timber.log.Timber

internal class VmapAdTracking(
    private val vmapAdTrackingService: VmapAdTrackingService,
    private val coroutineScope: CoroutineScope,
    private val onRecoverableError: (PlaybackException) -> Unit,
) {
    /**
     * Both ad overloads use the same two-step lookup, break then ad, and share the same filtering
     * and sending path.
     */
    fun trackAdEventsOfType(event: VmapAdTrackingEvent) {
        val adBreak = event.adBreaks.getOrNull(event.adBreakIndex)
        val ad = adBreak?.ads?.getOrNull(event.adIndex)
        ad?.trackingEvents?.let { trackEventsOfType(it, event.type) }
    }

    fun trackAdEventsOfType(event: PrismAdTrackingEvent) {
        val adBreak = event.adBreaks.getOrNull(event.adBreakIndex)
        val ad = adBreak?.ads?.getOrNull(event.adIndex)
        ad?.trackingEvents?.let { trackEventsOfType(it, event.type) }
    }

    fun trackAdBreakEventsOfType(event: VmapAdGroupTrackingEvent) {
        // Track event on AdBreak
        val adBreak = event.adBreaks.getOrNull(event.adBreakIndex)
        adBreak?.trackingEvents?.let { trackEventsOfType(it, event.type) }
    }

    fun trackAdBreakEventsOfType(event: PrismAdGroupTrackingEvent) {
        // Track event on AdBreak
        val adBreak = event.adBreaks.getOrNull(event.adBreakIndex)
        adBreak?.trackingEvents?.let { trackEventsOfType(it, event.type) }
    }

    /**
     * Keeps only the entries whose type equals the requested one. With three entries, two of them
     * of the requested type, two requests start.
     */
    fun trackEventsOfType(
        trackingEvents: List<VastTrackingEvent>,
        type: VastTrackingEventType,
    ) {
        trackingEvents
            .filter { it.type == type }
            .forEach(::trackEvent)
    }

    fun trackEvent(event: VastTrackingEvent) {
        Timber.d("Track ad event: $event")
        // Each event gets its own launch, so requests run independently and need not finish in
        // list order.
        coroutineScope.launch {
            supervisorScope {
                try {
                    vmapAdTrackingService.trackEvent(event)
                } catch (error: Exception) {
                    // The status code is read from the error only for the log line. The error is
                    // not rethrown.
                    val statusCode = error.getHttpStatusCode()
                    Timber.e(error, "${event.type} ad tracking failed (url: ${event.url}, statusCode: $statusCode)")
                }
            }
        }
    }
}
