/*
 * Merges pending download requests into the current offline video list, putting a Starting entry
 * for each request whose asset id is not yet present ahead of the existing entries.
 */
package se.tv4.nordicplayer.service.offline.manager

import se.tv4.nordicplayer.service.offline.data.DownloadRequest
import se.tv4.nordicplayer.service.offline.data.DownloadStatus
import se.tv4.nordicplayer.service.offline.data.OfflineVideo

internal class DownloadManagerImplDownloadItemsClosure2 :
    suspend (List<OfflineVideo>, List<DownloadRequest>) -> List<OfflineVideo> {
    /**
     * Example: existing [A] and requests [A, B] give [B Starting, A]; two requests for the same
     * new id both pass the filter and yield two entries.
     */
    override suspend fun invoke(
        existing: List<OfflineVideo>,
        requests: List<DownloadRequest>
    ): List<OfflineVideo> {
        // Requests that have no matching video yet are listed first as starting downloads
        return requests.filter { request ->
            existing.none { it.assetId == request.assetId }
        }.map { request ->
            OfflineVideo(request.assetId, DownloadStatus.Starting)
        } + existing
    }
}
