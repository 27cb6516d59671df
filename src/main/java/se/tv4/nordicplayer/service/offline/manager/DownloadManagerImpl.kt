/*
 * Runs offline downloads for the player on top of the process-wide media3 download manager from
 * DownloadProvider, and keeps per-asset license metadata in OfflineLicenseStorage beside it. A
 * download call loads the video description, fetches an offline license when the response carries
 * one, and prepares a DownloadHelper with it. startDownload queues a request with the download
 * service and saves the license with its metadata. The exposed item list uses the license metadata
 * as its driving list, joins each entry with its download record, and combines the result with
 * requests still being started. Every storage write calls refreshLicenseMetadata so that list
 * updates, and a listener on the shared manager mirrors the paused and low-storage states into
 * flows.
 */
package se.tv4.nordicplayer.service.offline.manager

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager as ExoDownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest as ExoDownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.OfflineConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.player.workaround.HttpWorkaround
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.service.offline.DownloadErrorCategory
import se.tv4.nordicplayer.service.offline.DownloadException
import se.tv4.nordicplayer.service.offline.toDownloadError
import se.tv4.nordicplayer.service.offline.toDownLoadItem
import se.tv4.nordicplayer.service.offline.toOfflineLicenseMetaData
import se.tv4.nordicplayer.service.offline.data.DownloadRequest
import se.tv4.nordicplayer.service.offline.data.DownloadStatus
import se.tv4.nordicplayer.service.offline.data.OfflineVideo
import se.tv4.nordicplayer.service.offline.data.VideoDownload
import se.tv4.nordicplayer.service.offline.data.VideoLicense
import se.tv4.nordicplayer.service.offline.provider.DownloadProvider
import se.tv4.nordicplayer.service.offline.provider.OfflineRemoteLicenseFetcher
import se.tv4.nordicplayer.service.offline.service.VideoDownloadServiceImpl
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseMetaData
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseStorage
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseStorageImpl
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.util.isIoException
import se.tv4.nordicplayer.video.VideoLoadException
import timber.log.Timber

/**
 * Polling period for the wait loop in download and for each flow from getDownLoadItem; at 500 ms
 * each poller reads the index twice per second.
 */
private const val REFRESH_INTERVAL_MS: Long = 500

/**
 * The coroutineScope passed in hosts the shared state flows, the listener's completion and failure
 * coroutines, and every polling loop started by download and getDownLoadItem, so cancelling it
 * stops all of them.
 */
internal class DownloadManagerImpl(
    private val context: Context,
    playerConfig: PlayerConfig,
    clientConfig: ClientConfig,
    private val offlineConfig: OfflineConfig,
    private val coroutineScope: CoroutineScope,
) : DownloadManager() {
    /**
     * Loads the VideoDownload description for a request; both download and renewLicense call load,
     * so a renewal repeats the same lookup as the first download.
     */
    private val videoDownloadService = VideoDownloadServiceImpl(
        playerConfig,
        clientConfig,
        offlineConfig,
        VideoService.deviceTypeFromContext(context)
    )
    /**
     * Service class passed to DownloadService.sendAddDownload in startDownload; it comes from the
     * offline config.
     */
    private val downloadServiceClass: Class<out DownloadService> =
        offlineConfig.downloadServiceClass
    private val offlineLicenseStorage: OfflineLicenseStorage =
        OfflineLicenseStorageImpl(context)
    /**
     * OkHttp-based factory used here only for offline license requests in download and
     * renewLicense; the manager's own downloads use the DefaultHttpDataSource factory set up in
     * DownloadProvider.
     */
    private val httpFactory: OkHttpDataSource.Factory

    /**
     * Process-wide instance from DownloadProvider, so the settings written to it here (parallel
     * downloads, requirements) apply to every holder of it.
     */
    private val downloadManager: ExoDownloadManager
    /**
     * Mirrors the manager's global paused flag; only the listener writes it.
     */
    private val _isDownloadsPaused = MutableStateFlow(false)
    override val isDownloadsPaused: StateFlow<Boolean> = _isDownloadsPaused
    /**
     * Internal so other code in the module can emit, with downloadEvent as the read-only view; it
     * has no replay, so an event emitted while nobody collects is lost.
     */
    internal val _downloadEvent = MutableSharedFlow<DownloadEvent>()
    override val downloadEvent: Flow<DownloadEvent> = _downloadEvent
    /**
     * Registered as the last step of init, when every field it writes already exists.
     */
    private val downloadListener = object : ExoDownloadManager.Listener {
        override fun onDownloadsPausedChanged(
            downloadManager: ExoDownloadManager,
            downloadsPaused: Boolean
        ) {
            _isDownloadsPaused.value = downloadsPaused
        }

        override fun onDownloadChanged(
            downloadManager: ExoDownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            // Only completed and failed states start work; every other state change is ignored
            // here. Each case launches its closure in coroutineScope, so the listener callback
            // returns at once.
            when (download.state) {
                Download.STATE_COMPLETED -> {
                    coroutineScope.launch(
                        block = DownloadManagerImplDownloadListenerOnDownloadChangedClosure1x2(
                            this@DownloadManagerImpl,
                            download
                        )
                    )
                }
                Download.STATE_FAILED -> {
                    // finalException is passed along as is and may be null.
                    coroutineScope.launch(
                        block = DownloadManagerImplDownloadListenerOnDownloadChangedClosure1x1(
                            this@DownloadManagerImpl,
                            download,
                            finalException
                        )
                    )
                }
            }
        }

        // notMetRequirements is a bit set of the requirement flags that are currently unmet; only
        // the storage bit is tracked.
        override fun onRequirementsStateChanged(
            downloadManager: ExoDownloadManager,
            requirements: Requirements,
            notMetRequirements: Int
        ) {
            _isDeviceStorageLow.value =
                isDeviceStorageLow(notMetRequirements)
        }
    }

    /**
     * Snapshot of every stored license metadata record; refreshLicenseMetadata replaces it whole,
     * and each new value drives downloadItems.
     */
    private val licenseMetadata: MutableStateFlow<List<OfflineLicenseMetaData>>
    /**
     * Requests added by download before the manager's index holds them; each one is removed once
     * the index shows the asset or once the start fails.
     */
    private val startingDownloadRequests: MutableStateFlow<List<DownloadRequest>>

    /**
     * One entry per stored license metadata record, so a download without metadata does not
     * appear.
     */
    override val downloadItems: StateFlow<List<OfflineVideo>>
    override val isDownloading: StateFlow<Boolean>

    private val _isDeviceStorageLow = MutableStateFlow(false)
    override val isDeviceStorageLow: StateFlow<Boolean> = _isDeviceStorageLow

    /**
     * True when the storage bit is among the unmet flags; for example NETWORK or
     * DEVICE_STORAGE_NOT_LOW gives true, while NETWORK alone gives false.
     */
    private fun isDeviceStorageLow(notMetRequirements: Int) =
        (notMetRequirements and Requirements.DEVICE_STORAGE_NOT_LOW) != 0

    init {
        // The client carries the HTTP timeout, the DNS fallback settings and the user agent from
        // the player and client config.
        httpFactory = OkHttpDataSource.Factory(
            HttpWorkaround(
                playerConfig.playerSettings.httpTimeoutMs,
                playerConfig.playerSettings.dnsFallbackLookupUrl,
                playerConfig.playerSettings.dnsFallbackBootstrapIps
            ).getOkHttpClient(
                getUserAgentVersionData(playerConfig, clientConfig)
            )
        )

        downloadManager = DownloadProvider.getExoDownloadManager(context)
        // This writes to the shared manager, so the last instance built sets the limit for every
        // user of it.
        downloadManager.maxParallelDownloads = offlineConfig.maxParallelDownloads
        // Don't start any downloads while the device storage is low
        downloadManager.requirements = Requirements(Requirements.DEVICE_STORAGE_NOT_LOW)

        // licenseMetadata must be seeded and downloadManager assigned before downloadItems is
        // built, because its initial value calls getDownloadItems synchronously.
        licenseMetadata = MutableStateFlow(offlineLicenseStorage.getAll())
        startingDownloadRequests = MutableStateFlow(listOf())
        // WhileSubscribed stops the upstream when nobody collects. The initial value is read from
        // storage and the index right now, so collectors see data before the first recompute.
        downloadItems = combine(
            licenseMetadata.transformLatest(
                DownloadManagerImplSpecialInlinedFlatMapLatestClosure(this)
            ),
            startingDownloadRequests,
            DownloadManagerImplDownloadItemsClosure2()
        ).stateIn(
            coroutineScope,
            SharingStarted.WhileSubscribed(),
            getDownloadItems(licenseMetadata.value)
        )

        // Follows downloadItems with the same sharing rule; its seed comes from downloadItems'
        // current value.
        isDownloading = DownloadManagerImplSpecialInlinedMapClosure(downloadItems, this).stateIn(
            coroutineScope,
            SharingStarted.WhileSubscribed(),
            isDownloading(downloadItems.value)
        )


        // Seeds the flag from the manager's current state, because the listener reports only later
        // changes.
        _isDeviceStorageLow.value = isDeviceStorageLow(downloadManager.notMetRequirements)
        downloadManager.addListener(downloadListener)
    }

    /**
     * Replaces the whole requirement set, including the storage rule set in init. For example,
     * {Network, DeviceStorageNotLow} folds to NETWORK or DEVICE_STORAGE_NOT_LOW, and an empty set
     * folds to 0, so no requirement is enforced.
     */
    override fun setRequirements(requirements: Set<Requirement>) {
        val flags = requirements.fold(0) { acc, requirement ->
            when (requirement) {
                Requirement.Network -> acc or Requirements.NETWORK
                Requirement.NetworkUnmetered -> acc or Requirements.NETWORK_UNMETERED
                Requirement.DeviceStorageNotLow -> acc or Requirements.DEVICE_STORAGE_NOT_LOW
            }
        }
        downloadManager.requirements = Requirements(flags)
    }

    /**
     * Rereads storage so downloadItems recomputes; every method here that writes storage calls it
     * after the write.
     */
    private fun refreshLicenseMetadata() {
        licenseMetadata.value = offlineLicenseStorage.getAll()
    }

    /**
     * For each metadata record, in storage order, this finds the download whose request id equals
     * the assetId and passes null when there is none. The index is read once per call.
     */
    internal fun getDownloadItems(
        licenseMetadata: List<OfflineLicenseMetaData>,
    ): List<OfflineVideo> {
        val downloads = getDownloads(downloadManager)
        return licenseMetadata.map { downloadItemMetadata ->
            val downloadItem: Download? = downloads
                .firstOrNull {
                    it.request.id == downloadItemMetadata.assetId
                }
            downloadItemMetadata.toDownLoadItem(downloadItem)
        }
    }

    /**
     * An empty list gives false.
     */
    internal fun isDownloading(downloads: List<OfflineVideo>) = downloads.any {
        it.status == DownloadStatus.Restarting || it.status == DownloadStatus.Downloading
    }

    /**
     * Detaches only this instance's listener; the shared manager, its downloads and coroutineScope
     * are left as they are.
     */
    override fun destroy() {
        downloadManager.removeListener(downloadListener)
    }

    override suspend fun download(downloadRequest: DownloadRequest): VideoDownload {
        return try {
            // Adding first lets downloadItems show the request while loading and license fetching
            // are still running; each catch below removes it again. If the same request is started
            // twice, each attempt adds one entry and each removal takes one back out.
            startingDownloadRequests.value += downloadRequest
            val videoDownload = videoDownloadService.load(downloadRequest)
            // Without a castlabsLicense no license is fetched, so license stays null and the
            // helper gets no key set id.
            val videoLicense = videoDownload.castlabsLicense?.let {
                // The license request is blocking network I/O, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    OfflineRemoteLicenseFetcher.downloadLicense(
                        httpFactory,
                        videoDownload.castlabsLicense,
                        videoDownload.manifestUrl
                    )
                }
            }

            // Suspends until the helper's prepare closure resumes the continuation; an exception
            // passed back through it lands in the catches below.
            prepareDownload(
                videoDownload = videoDownload,
                downloadRequest = downloadRequest,
                license = videoLicense
            )

            // Wait for new download from exoPlayer before removing from starting downloads
            coroutineScope.launch {
                // The caller gets videoDownload back without waiting for this loop. If the asset
                // never appears in the index, the loop keeps polling until coroutineScope is
                // cancelled.
                while (isActive) {
                    delay(REFRESH_INTERVAL_MS)
                    val isDownloadAdded = getDownloads(downloadManager).any {
                        it.request.id == downloadRequest.assetId
                    }
                    if (isDownloadAdded) {
                        Timber.d("Download started for ${downloadRequest.assetId}")
                        startingDownloadRequests.value -= downloadRequest
                        break
                    }
                }
            }

            videoDownload
        } catch (e: VideoLoadException) {
            // Each catch first drops the request from the starting list and then wraps the error
            // in a DownloadException that carries the request; a VideoLoadException keeps its own
            // category and error type.
            startingDownloadRequests.value -= downloadRequest
            Timber.e(e, "Download failed, VideoLoadException")
            throw DownloadException(
                downloadRequest = downloadRequest,
                category = e.details.category.toDownloadError,
                errorType = e.details.errorType.toString(),
                errorMessage = e.message ?: "Failed to download",
                cause = e
            )
        } catch (e: UnauthorizedException) {
            // An unauthorized error maps to IntegrationError with UNAUTHORIZED.
            startingDownloadRequests.value -= downloadRequest
            Timber.w(e, "Download failed, UnauthorizedException:")
            throw DownloadException(
                downloadRequest = downloadRequest,
                category = DownloadErrorCategory.IntegrationError,
                errorType = ErrorCodes.UNAUTHORIZED,
                errorMessage = e.message ?: "Failed to start download",
                cause = e
            )
        } catch (e: UnknownHostException) {
            // A failed DNS lookup is reported as NetworkError with UNKNOWN_HOST; this catch must
            // stay before the generic Exception catch, or it would never be reached.
            startingDownloadRequests.value -= downloadRequest
            Timber.e(e, "Download failed, UnknownHostException")
            throw DownloadException(
                downloadRequest = downloadRequest,
                category = DownloadErrorCategory.NetworkError,
                errorType = ErrorCodes.UNKNOWN_HOST,
                errorMessage = e.message ?: "",
                cause = e
            )
        } catch (e: Exception) {
            startingDownloadRequests.value -= downloadRequest
            Timber.e(e, "Download failed, Exception")
            // Any other error becomes NetworkError when isIoException says so and DownloadError
            // otherwise, always with DOWNLOAD_FAILED.
            val category = if (e.isIoException()) {
                DownloadErrorCategory.NetworkError
            } else {
                DownloadErrorCategory.DownloadError
            }
            throw DownloadException(
                downloadRequest = downloadRequest,
                category = category,
                errorType = ErrorCodes.DOWNLOAD_FAILED,
                errorMessage = e.message ?: "",
                cause = e
            )
        }
    }

    /**
     * Reloads the description and fetches a new license for an asset that already has a stored key
     * set id, then overwrites its stored license and metadata.
     */
    override suspend fun renewLicense(downloadRequest: DownloadRequest) {
        try {
            val downloadService = videoDownloadService.load(downloadRequest)
            // This check runs before the stored download is looked at, so a missing
            // castlabsLicense fails even for an asset with nothing to renew. The exception thrown
            // here is caught below and rethrown with RENEW_LICENSE_FAILED, keeping this message.
            if (downloadService.castlabsLicense == null) {
                Timber.e(
                    "Failed to renew License, missing CastlabLicense",
                )
                throw DownloadException(
                    downloadRequest = downloadRequest,
                    category = DownloadErrorCategory.RenewLicenseFail,
                    errorType = ErrorCodes.MISSING_LICENSE,
                    errorMessage = "Failed to renew License, missing CastlabLicense",
                    cause = null
                )
            }
            val download = downloadManager.getDownload(downloadRequest.assetId)
            // A missing download record, or one without a key set id, returns without changing
            // storage.
            if (download?.request?.keySetId == null) {
                // We have no license to renew
                return
            }

            // Runs on the caller's dispatcher, without the IO switch that download uses.
            val licence = OfflineRemoteLicenseFetcher.downloadLicense(
                httpFactory,
                downloadService.castlabsLicense,
                downloadService.manifestUrl
            )

            val licenceMetaData = downloadService.toOfflineLicenseMetaData()
            // licence may be null, in which case null license data is stored with the new
            // metadata.
            offlineLicenseStorage.save(licence?.data, licenceMetaData)
            refreshLicenseMetadata()
        } catch (e: Exception) {
            Timber.w(e, "Failed to renew License")
            val message = e.message ?: "Failed to renew License"
            throw DownloadException(
                downloadRequest = downloadRequest,
                category = DownloadErrorCategory.RenewLicenseFail,
                errorType = ErrorCodes.RENEW_LICENSE_FAILED,
                errorMessage = message,
                cause = e
            )
        }
    }

    /**
     * A nonzero stop reason stops only this download; 10 is the value of
     * DownloadProvider.DOWNLOAD_STOPPED_BY_USER.
     */
    override fun pauseDownload(assetId: String) {
        downloadManager.setStopReason(assetId, 10)
    }

    /**
     * Sets the stop reason to Download.STATE_QUEUED and then lifts any manager-wide pause, which
     * would otherwise keep the download stopped.
     */
    override fun resumeDownload(assetId: String) {
        downloadManager.setStopReason(assetId, Download.STATE_QUEUED)
        downloadManager.resumeDownloads()
    }

    /**
     * Turns the helper's callback-based prepare into a suspend call; the continuation is handed to
     * the prepare closure, which is what resumes it.
     */
    internal suspend fun prepareDownload(
        videoDownload: VideoDownload,
        downloadRequest: DownloadRequest,
        license: VideoLicense?
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        val meta = OfflineLicenseMetaData(
            assetId = downloadRequest.assetId,
            drmValidTo = videoDownload.drmValidTo,
            playableUntil = videoDownload.playableUntil
        )
        // Passing the fetched key set id lets the download-mode DRM session use that license
        // rather than request a new one.
        val downloadHelper = DownloadProvider.getExoDownloadHelper(
            context = context,
            nordicDownloadResponse = videoDownload,
            maxVideoBitrate = offlineConfig.maxVideoBitrate,
            keySetId = license?.data
        )

        downloadHelper.prepare(
            DownloadManagerImplPrepareDownloadClosure2x1(
                downloadRequest, license, continuation, this, meta
            )
        )
    }

    /**
     * Queues the request with the download service (foreground false), then stores the license
     * bytes with their metadata and refreshes. The service can therefore hold the request a moment
     * before the metadata entry appears.
     */
    internal fun startDownload(
        downloadRequest: ExoDownloadRequest,
        licenceMetaData: OfflineLicenseMetaData,
        licenseData: ByteArray?
    ) {
        DownloadService.sendAddDownload(
            context, downloadServiceClass, downloadRequest, false
        )
        offlineLicenseStorage.save(licenseData, licenceMetaData)
        refreshLicenseMetadata()
    }

    /**
     * Each call builds a new flow that polls every REFRESH_INTERVAL_MS; SharingStarted.Lazily
     * starts it with the first collector and keeps it running until coroutineScope is cancelled.
     * The seed is read synchronously, and the StateFlow does not re-emit an item equal to the
     * previous one.
     */
    override fun getDownLoadItem(assetId: String): StateFlow<OfflineVideo?> = flow {
        while (currentCoroutineContext().isActive) {
            delay(REFRESH_INTERVAL_MS)
            emit(getCurrentDownLoadItem(assetId))
        }
    }.stateIn(
        coroutineScope,
        SharingStarted.Lazily,
        getCurrentDownLoadItem(assetId)
    )

    /**
     * Returns null when no license metadata is stored, even if the index has a download for the
     * asset.
     */
    private fun getCurrentDownLoadItem(assetId: String): OfflineVideo? {
        val download = downloadManager.downloadIndex.getDownload(assetId)
        val licenceMetaData = offlineLicenseStorage.get(assetId)
        return licenceMetaData?.toDownLoadItem(download)
    }

    /**
     * Removes the download and its metadata, then refreshes so downloadItems drops the entry.
     */
    override fun remove(assetId: String) {
        downloadManager.removeDownload(assetId)
        offlineLicenseStorage.remove(assetId)
        refreshLicenseMetadata()
    }

    /**
     * Clears all stored metadata and every download, then refreshes the metadata snapshot.
     */
    override fun removeAllDownloads() {
        offlineLicenseStorage.clear()
        downloadManager.removeAllDownloads()
        refreshLicenseMetadata()
    }

    /**
     * Rebuilds the MediaItem from the stored request and adds a Widevine DRM configuration whose
     * key set id comes from license storage; returns null when the index has no download for the
     * asset.
     */
    override fun getMediaItem(assetId: String): MediaItem? {
        return downloadManager.getDownload(assetId)?.request?.toMediaItem()?.let { mediaItem ->
            mediaItem.buildUpon()?.run {
                setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setKeySetId(offlineLicenseStorage.getLicense(assetId))
                        .build()
                )
                build()
            }
        }
    }


    override fun getMediaSourceFactory(): DefaultMediaSourceFactory {
        return DownloadProvider.getMediaSourceFactory(context)
    }

    /**
     * Only STATE_COMPLETED counts, so an unknown asset gives false.
     */
    override fun isDownloaded(assetId: String): Boolean {
        return downloadManager.getDownload(assetId)?.state == Download.STATE_COMPLETED
    }

    override fun pauseDownloads() {
        downloadManager.pauseDownloads()
    }

    override fun resumeDownloads() {
        downloadManager.resumeDownloads()
    }

    /**
     * Sets playableUntil to now plus two days; for example, now T gives T + 172,800,000 ms.
     */
    override fun updatePlayableUntil(assetId: String) {
        offlineLicenseStorage.updatePlayableUntil(
            assetId,
            System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2)
        )
        refreshLicenseMetadata()
    }

    /**
     * Passes now plus licenseExpiredDays to getInvalidItems (for example, 3 gives now +
     * 259,200,000 ms) and pairs each returned record with its download, or with null when none
     * matches.
     */
    override fun getItemsWithExpiredLicense(licenseExpiredDays: Int): List<OfflineVideo> {
        val duration = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(licenseExpiredDays.toLong())
        return offlineLicenseStorage.getInvalidItems(duration).map { metaData ->
            val download = getDownloads(downloadManager).firstOrNull { download ->
                download.request.id == metaData.assetId
            }
            metaData.toDownLoadItem(download)
        }
    }

    /**
     * Null when no metadata is stored; true only when playableUntil is strictly before now.
     */
    override fun isExpired(assetId: String): Boolean? {
        return offlineLicenseStorage.get(assetId)?.let {
            it.playableUntil < System.currentTimeMillis()
        }
    }

    /**
     * Makes both stores hold the same asset ids. For example, downloads a and b with metadata b
     * and c lead to removing metadata c and download a, which leaves b in both.
     */
    override fun syncCacheAndLicenseStore() {
        val downloads = getDownloads(downloadManager).map { it.request.id }
        val metaData = offlineLicenseStorage.getAll().map { it.assetId }
        val extraInLicenseStorage = metaData.filter { !downloads.contains(it) }
        val extraInDownloads = downloads.filter { !metaData.contains(it) }
        extraInLicenseStorage.forEach {
            offlineLicenseStorage.remove(it)
        }

        extraInDownloads.forEach {
            downloadManager.removeDownload(it)
        }
        refreshLicenseMetadata()

    }

    /**
     * Looks the asset up in the manager's download index by request id.
     */
    private fun ExoDownloadManager.getDownload(
        assetId: String
    ): Download? {
        return downloadIndex.getDownload(assetId)
    }

    /**
     * Reads every download eagerly and maps each row before the cursor moves on, because the
     * sequence yields the same cursor object each time; the list is complete before the cursor is
     * closed.
     */
    private fun getDownloads(manager: ExoDownloadManager): List<Download> {
        val cursor = manager.downloadIndex.getDownloads()
        val downloads = generateSequence {
            if (cursor.moveToNext()) cursor else null
        }.map { it.download }.toList()
        cursor.close()
        return downloads
    }

    /**
     * The title is the request's custom data decoded as UTF-8.
     */
    internal fun Download.toDownloadRequest() = DownloadRequest(
        assetId = this.request.id,
        title = Util.fromUtf8Bytes(this.request.data),
    )

    companion object {
        // Values placed in DownloadException.errorType by this class.
        object ErrorCodes {
            const val DOWNLOAD_FAILED = "DOWNLOAD_FAILED"
            const val UNAUTHORIZED = "UNAUTHORIZED"
            const val UNABLE_TO_START_DOWNLOAD = "UNABLE_TO_START_DOWNLOAD"
            const val RENEW_LICENSE_FAILED = "RENEW_LICENSE_FAILED"
            const val UNKNOWN_HOST = "UNKNOWN_HOST"
            const val MISSING_LICENSE = "MISSING_LICENSE"
            const val MISSING_TRACKS = "MISSING_TRACKS"
        }
    }
}
