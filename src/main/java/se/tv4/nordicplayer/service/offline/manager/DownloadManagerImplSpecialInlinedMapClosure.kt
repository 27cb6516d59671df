/*
 * A flow that emits DownloadManagerImpl.isDownloading for each list from upstream, one Boolean per
 * upstream value, on the collector's coroutine.
 */
package se.tv4.nordicplayer.service.offline.manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.service.offline.data.OfflineVideo

internal class DownloadManagerImplSpecialInlinedMapClosure(
    private val upstream: Flow<List<OfflineVideo>>,
    private val manager: DownloadManagerImpl
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { value ->
            collector.emit(manager.isDownloading(value))
        }
    }
}
