/*
 * Sealed events that report how a download ended, so a `when` over DownloadEvent needs only the
 * failure and completion cases, each carrying its DownloadRequest.
 */
package se.tv4.nordicplayer.service.offline.manager

import se.tv4.nordicplayer.service.offline.DownloadErrorCategory
import se.tv4.nordicplayer.service.offline.data.DownloadRequest

internal sealed class DownloadEvent {
    data class DownloadFailed(
        val downloadRequest: DownloadRequest,
        val exception: Exception,
        val errorCategory: DownloadErrorCategory
    ) : DownloadEvent()

    data class DownloadCompleted(val downloadRequest: DownloadRequest) : DownloadEvent()
}
