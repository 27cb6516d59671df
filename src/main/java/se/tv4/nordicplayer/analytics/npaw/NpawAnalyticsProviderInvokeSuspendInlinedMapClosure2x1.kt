package se.tv4.nordicplayer.analytics.npaw

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.player.StreamTypeInfo

/**
 * Adapts a [Flow] of [StreamTypeInfo] into a [Flow] of stream URLs.
 */
class NpawAnalyticsProviderInvokeSuspendInlinedMapClosure2x1(private val source: Flow<StreamTypeInfo>) : Flow<String?> {
    /**
     * Emits each url one-for-one in source order; repeated URLs are not filtered, so collectors
     * may see duplicates.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect { value -> collector.emit(value.url) }
}
