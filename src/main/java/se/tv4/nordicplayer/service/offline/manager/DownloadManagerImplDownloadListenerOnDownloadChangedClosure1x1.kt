/*
 * Reports a failed download on the manager's event flow. It turns the media3 Download into a
 * request through the manager's extension, classifies the failure as a network or a generic
 * download error, and emits a DownloadFailed event that carries a DownloadException built from the
 * same request.
 */
package se.tv4.nordicplayer.service.offline.manager

import androidx.media3.exoplayer.offline.Download
import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.service.offline.DownloadErrorCategory
import se.tv4.nordicplayer.service.offline.DownloadException
import se.tv4.nordicplayer.util.isIoException

internal class DownloadManagerImplDownloadListenerOnDownloadChangedClosure1x1(
    private val manager: DownloadManagerImpl,
    private val download: Download,
    private val finalException: Exception?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val request = with(manager) { download.toDownloadRequest() }
        // Only an exception that isIoException recognises counts as a network error, while a null
        // exception falls back to DownloadError.
        val downloadErrorCategory =
            if (finalException != null && finalException.isIoException()) {
                DownloadErrorCategory.NetworkError
            } else {
                DownloadErrorCategory.DownloadError
            }
        // The category is passed twice, inside the exception and beside it in the event, so both
        // must come from the same value.
        manager._downloadEvent.emit(
            DownloadEvent.DownloadFailed(
                request,
                DownloadException(
                    request,
                    downloadErrorCategory,
                    "DOWNLOAD_FAILED",
                    "Download failed",
                    finalException,
                ),
                downloadErrorCategory,
            )
        )
    }
}
