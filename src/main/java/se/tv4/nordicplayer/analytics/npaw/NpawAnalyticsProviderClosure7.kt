/*
 * Mirrors the API's ongoing error message into the provider's content metadata under the
 * "errorMessage" key.
 */
package se.tv4.nordicplayer.analytics.npaw

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class NpawAnalyticsProviderClosure7(
    private val npawApi: NpawApi,
    private val provider: NpawAnalyticsProvider,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null value is skipped, so the metadata keeps the last non-null message.
        npawApi.ongoingErrorMessage.collectLatest { error ->
            if (error != null) {
                provider.updateContentMetadata("errorMessage", error)
            }
        }
    }
}
