package se.tv4.nordicplayer.analytics.npaw

import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the NPAW `contentResource` option whenever the stream URL changes.
 */
internal class NpawAnalyticsProviderClosure2x2(private val npawApi: NpawApi) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        npawApi.updateAnalyticsOptions {
            // A null URL writes an empty string, replacing any previous resource value.
            contentResource = value ?: ""
        }
    }
}
