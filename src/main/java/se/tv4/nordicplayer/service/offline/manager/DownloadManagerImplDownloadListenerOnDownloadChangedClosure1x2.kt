package se.tv4.nordicplayer.service.offline.manager

import androidx.media3.exoplayer.offline.Download
import kotlinx.coroutines.CoroutineScope

internal class DownloadManagerImplDownloadListenerOnDownloadChangedClosure1x2(
    private val manager: DownloadManagerImpl,
    private val download: Download,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val request = with(manager) { download.toDownloadRequest() }
        manager._downloadEvent.emit(DownloadEvent.DownloadCompleted(request))
    }
}
