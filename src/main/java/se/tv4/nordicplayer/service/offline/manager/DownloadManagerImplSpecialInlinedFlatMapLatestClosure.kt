/*
 * Turns a list of license metadata into a polling flow that repeatedly asks the manager for the
 * matching download items and forwards every result to the outer collector.
 */
package se.tv4.nordicplayer.service.offline.manager

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import se.tv4.nordicplayer.service.offline.data.OfflineVideo
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseMetaData

internal class DownloadManagerImplSpecialInlinedFlatMapLatestClosure(
    private val manager: DownloadManagerImpl,
) : suspend (FlowCollector<List<OfflineVideo>>, List<OfflineLicenseMetaData>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<OfflineVideo>>,
        licenseMetadata: List<OfflineLicenseMetaData>
    ) {
        collector.emitAll(
            flow {
                // Poll the download items every 500 ms while the collector is active
                while (coroutineContext.isActive) {
                    // The first list arrives only after the initial 500 ms wait, and the loop ends
                    // when the collecting coroutine is no longer active.
                    delay(500L)
                    emit(manager.getDownloadItems(licenseMetadata))
                }
            })
    }
}
