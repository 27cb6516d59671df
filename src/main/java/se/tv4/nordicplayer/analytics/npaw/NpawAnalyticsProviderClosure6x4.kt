/*
 * Takes pairs of an optional playback error and a fallback flag. Errors are added to the shared
 * list while the flag is false. When it is true, the held errors are reported and then the current
 * one.
 */
package se.tv4.nordicplayer.analytics.npaw

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.state.PlaybackException

// Holds errors back until fallback is confirmed, then reports them all as recoverable.
internal class NpawAnalyticsProviderClosure6x4(
    private val bufferedEvents: MutableList<PlaybackException>,
    private val provider: NpawAnalyticsProvider,
) : FlowCollector<Pair<PlaybackException?, Boolean>> {
    override suspend fun emit(value: Pair<PlaybackException?, Boolean>) {
        val (error, proceedWithFallback) = value
        // A null error is dropped even when the flag is true, so the list is only flushed along
        // with a real error.
        error ?: return

        if (proceedWithFallback) {
            // The current error is reported last, so it is taken out of the list first to avoid
            // reporting it twice.
            bufferedEvents.remove(error)
            bufferedEvents.forEach { provider.npawAdapter?.onRecoverableError(it) }
            bufferedEvents.clear()
            provider.npawAdapter?.onRecoverableError(error)
        } else {
            bufferedEvents.add(error)
        }
    }
}
