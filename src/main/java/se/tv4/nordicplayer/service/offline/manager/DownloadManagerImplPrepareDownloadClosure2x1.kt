/*
 * Bridges media3 DownloadHelper preparation to a suspended caller through a continuation. On
 * success it adds language tracks, builds a media3 request keyed by the asset id with the UTF-8
 * title as data, attaches the license key set id and hands it to the manager to start. It fails
 * with MISSING_TRACKS when no stream keys were selected, and with a network-category error when
 * preparation fails.
 */
package se.tv4.nordicplayer.service.offline.manager

import androidx.media3.common.util.Util
import androidx.media3.exoplayer.offline.DownloadHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import se.tv4.nordicplayer.service.offline.DownloadErrorCategory
import se.tv4.nordicplayer.service.offline.DownloadException
import se.tv4.nordicplayer.service.offline.data.DownloadRequest
import se.tv4.nordicplayer.service.offline.data.VideoLicense
import se.tv4.nordicplayer.service.offline.provider.DownloadProvider
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseMetaData
import timber.log.Timber

/**
 * Callback that will be sent when trying to prepare a download.
 * If [onPrepared] will be called, the download is ready to be started
 * If [onPrepareError] will be called, the download is not ready to be started.
 */
internal class DownloadManagerImplPrepareDownloadClosure2x1(
    private val downloadRequest: DownloadRequest,
    private val license: VideoLicense?,
    private val continuation: CancellableContinuation<Unit>,
    private val manager: DownloadManagerImpl,
    private val licenceMetaData: OfflineLicenseMetaData,
) : DownloadHelper.Callback {
    override fun onPrepared(downloadHelper: DownloadHelper, tracksInfoAvailable: Boolean) {
        DownloadProvider.addLanguagesTracks(downloadHelper)
        val helperRequest =
            downloadHelper.getDownloadRequest(
                downloadRequest.assetId,
                Util.getUtf8Bytes(downloadRequest.title),
            )
        // When there is no license the key set id passed here is null.
        val copiedRequest =
            helperRequest
                .copyWithKeySetId(license?.data)
        // Empty stream keys mean no track was selected, so the request becomes null and the
        // download is rejected.
        val request = if (copiedRequest.streamKeys.isNotEmpty()) copiedRequest else null

        // Releasing before branching frees the helper once on both outcomes.
        downloadHelper.release()

        if (request == null) {
            Timber.w("No tracks selected (streamKeys is empty). Can't download")
            continuation.resumeWithException(
                DownloadException(
                    downloadRequest,
                    DownloadErrorCategory.DownloadError,
                    "MISSING_TRACKS",
                    "No tracks selected (streamKeys is empty). Can't download",
                    null,
                )
            )
            return
        }
        // startDownload runs before resume, so the suspended caller continues only after the
        // download has been handed over.
        manager.startDownload(request, licenceMetaData, license?.data)
        continuation.resume(Unit)
    }

    override fun onPrepareError(downloadHelper: DownloadHelper, ioException: IOException) {
        Timber.e(ioException, "Failed to prepare download")
        downloadHelper.release()
        // The IOException message becomes the exception message, with a fixed fallback when it is
        // null.
        continuation.resumeWithException(
            DownloadException(
                downloadRequest,
                DownloadErrorCategory.NetworkError,
                "UNABLE_TO_START_DOWNLOAD",
                ioException.message ?: "Failed to prepare download",
                ioException,
            )
        )
    }
}
