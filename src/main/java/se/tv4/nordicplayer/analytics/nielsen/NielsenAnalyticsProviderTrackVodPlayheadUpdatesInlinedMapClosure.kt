/*
 * A flow adapter that, on each collection, maps upstream content times to whole seconds through
 * VodPlayheadMapCollector.
 */
package se.tv4.nordicplayer.analytics.nielsen

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.video.ContentTime

class NielsenAnalyticsProviderTrackVodPlayheadUpdatesInlinedMapClosure(private val flow: Flow<ContentTime?>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(VodPlayheadMapCollector(collector))
    }
}
