package se.tv4.nordicplayer.analytics.npaw

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.player.usersession.UserSession

/**
 * Adapts a [Flow] of [UserSession] into a [Flow] of user IDs.
 */
class NpawAnalyticsProviderInvokeSuspendInlinedMapClosure1x1(private val source: Flow<UserSession>) : Flow<String?> {
    /**
     * Emits each userId one-for-one in source order; repeated ids are not filtered, so collectors
     * may see duplicates.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect { value -> collector.emit(value.userId) }
}
