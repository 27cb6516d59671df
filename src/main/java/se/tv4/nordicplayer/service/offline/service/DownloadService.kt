/*
 * Base for the app's download services. It extends the Media3 download service with the
 * notification settings passed in, and takes its DownloadManager and notification helpers from
 * DownloadProvider, passing the service itself as context.
 */
package se.tv4.nordicplayer.service.offline.service

import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import se.tv4.nordicplayer.service.offline.provider.DownloadProvider
import androidx.media3.exoplayer.offline.DownloadService as ExoDownloadService

abstract class DownloadService(
    foregroundNotificationId: Int,
    foregroundNotificationUpdateInterval: Long,
    channelId: String?,
    channelNameResourceId: Int,
    channelDescriptionResourceId: Int
) : ExoDownloadService(
    foregroundNotificationId,
    foregroundNotificationUpdateInterval,
    channelId,
    channelNameResourceId,
    channelDescriptionResourceId
) {
    /**
     * Resolved lazily, on first access rather than at construction.
     */
    protected val exoDownloadManager: DownloadManager by lazy {
        DownloadProvider.getExoDownloadManager(this)
    }

    protected fun getExoDownloadNotificationHelper(channelId: String): DownloadNotificationHelper =
        DownloadProvider.getExoDownLoadNotificationHelper(this, channelId)
}
