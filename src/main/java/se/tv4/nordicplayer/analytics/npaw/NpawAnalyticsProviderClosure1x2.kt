package se.tv4.nordicplayer.analytics.npaw

import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the NPAW `username` option whenever the user id changes.
 *
 * Falls back to `-1` when the user id is `null` so the username field is always populated.
 */
internal class NpawAnalyticsProviderClosure1x2(private val npawApi: NpawApi) : FlowCollector<String?> {
    /**
     * Each emission overwrites username; a null id maps to "-1" rather than leaving the earlier
     * value.
     */
    override suspend fun emit(value: String?) {
        npawApi.updateAnalyticsOptions {
            username = value ?: "-1"
        }
    }
}
