/*
 * Declares the abstract contract for offline downloads. StateFlows expose current state:
 * downloading, paused, low storage and the item list. A separate Flow carries DownloadEvent
 * results. Suspend functions start downloads and renew licenses. Plain functions pause, resume or
 * remove downloads per asset id or for all of them.
 */
package se.tv4.nordicplayer.service.offline.manager

import androidx.annotation.VisibleForTesting
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import se.tv4.nordicplayer.service.offline.DownloadException
import se.tv4.nordicplayer.service.offline.data.DownloadRequest
import se.tv4.nordicplayer.service.offline.data.OfflineVideo
import se.tv4.nordicplayer.service.offline.data.VideoDownload

/**
 * Download Manager, handles offline video downloads and their licenses.
 */

internal abstract class DownloadManager {
    abstract val isDownloading: StateFlow<Boolean>
    abstract val downloadItems: StateFlow<List<OfflineVideo>>
    abstract val isDeviceStorageLow: StateFlow<Boolean>
    /**
     * Each StateFlow above always holds a current value that new collectors receive at once, while
     * this plain Flow type makes no such promise, so events may be missed if collected late.
     */
    abstract val downloadEvent : Flow<DownloadEvent>
    abstract val isDownloadsPaused: StateFlow<Boolean>

    abstract suspend fun download(downloadRequest: DownloadRequest): VideoDownload
    @Throws(DownloadException::class)
    abstract suspend fun renewLicense(downloadRequest: DownloadRequest)
    abstract fun getDownLoadItem(assetId: String): StateFlow<OfflineVideo?>
    abstract fun isDownloaded(assetId: String): Boolean
    abstract fun pauseDownload(assetId: String)
    abstract fun pauseDownloads()
    abstract fun remove(assetId: String)
    abstract fun removeAllDownloads()
    abstract fun setRequirements(requirements: Set<Requirement>)
    abstract fun resumeDownload(assetId: String)
    abstract fun resumeDownloads()
    abstract fun destroy()
    abstract fun syncCacheAndLicenseStore()
    abstract fun updatePlayableUntil(assetId: String)
    abstract fun getItemsWithExpiredLicense(licenseExpiredDays: Int): List<OfflineVideo>

    /**
     * Lint flags uses of these members outside tests as if they were private, though they remain
     * internal and abstract here.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal abstract fun isExpired(assetId: String): Boolean?


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal abstract fun getMediaItem(assetId: String): MediaItem?

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal abstract fun getMediaSourceFactory(): DefaultMediaSourceFactory
}
