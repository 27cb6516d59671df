/*
 * A suspending callback that reports metadata to the provider, skipping only a first call made
 * during a restart; the shared isFirst flag records whether that first call has passed.
 */
package se.tv4.nordicplayer.analytics.nielsen

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class NielsenAnalyticsProviderTrackMetadataWhenResumedClosure2(
    private val isFirst: AtomicReference<Boolean?>,
    private val provider: NielsenAnalyticsProvider
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Comparing with true also lets a null flag report, so only an explicit true combined with
        // a restart skips reporting.
        if (isFirst.get() != true || !provider.isRestart) {
            // Metadata for the current item takes priority; content metadata is the fallback when
            // it is null.
            val metadata = provider.currentMetadataJson ?: provider.contentMetadataJson
            provider.reportMetadata(metadata)
        }
        // The flag is cleared even when reporting was skipped, so every later call reports.
        isFirst.set(false)
    }
}
