/*
 * Holds process-wide media3 download objects, each created lazily on first request and then
 * reused: a database provider, a download cache, the download manager and a notification helper.
 * The cache and the manager share one database provider. The manager, the cache-backed media
 * source factory and the read-through data source factory all use the same cache. It also builds
 * DownloadHelpers with a bitrate-capped track selection and, when a castlabs license is present, a
 * DRM session manager in download mode. It can add every audio and text language found in a
 * prepared helper to that helper's selection.
 */
package se.tv4.nordicplayer.service.offline.provider

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackGroup
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.MappingTrackSelector
import se.tv4.nordicplayer.service.offline.data.VideoDownload
import se.tv4.nordicplayer.video.CastlabsLicense
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DownloadProvider {
    private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"
    /**
     * Each is set on first use by its synchronized getter and never replaced for the life of the
     * process.
     */
    private lateinit var databaseProvider: DatabaseProvider
    private lateinit var downloadCache: Cache
    private lateinit var downloadManager: DownloadManager
    private lateinit var downloadNotificationHelper: DownloadNotificationHelper

    /**
     * Created when the object is first loaded and given to the manager as its download executor;
     * nothing here shuts it down.
     */
    private val DOWNLOAD_MANAGER_EXECUTORS: ExecutorService = Executors.newFixedThreadPool(6)
    /**
     * Request header that carries the castlabs token on every license key request.
     */
    const val CASTLABS_HEADER_TOKEN = "x-dt-auth-token"
    const val ALLOWED_PLAYBACK_DAYS = 2L

    /**
     * The stop reason that DownloadManagerImpl.pauseDownload passes as a literal.
     */
    const val DOWNLOAD_STOPPED_BY_USER = 10

    /**
     * The context is used only by the first call; later calls return the same manager whatever
     * context they pass.
     */
    @Synchronized
    fun getExoDownloadManager(context: Context): DownloadManager {
        if (!this::downloadManager.isInitialized) {
            val dataSourceFactory = DefaultHttpDataSource.Factory()
            downloadManager = DownloadManager(
                context,
                getDatabaseProvider(context),
                getDownloadCache(context),
                dataSourceFactory,
                DOWNLOAD_MANAGER_EXECUTORS
            )
        }
        return downloadManager
    }

    /**
     * channelId takes effect only on the first call.
     */
    @Synchronized
    fun getExoDownLoadNotificationHelper(
        context: Context,
        channelId: String
    ): DownloadNotificationHelper {
        if (!this::downloadNotificationHelper.isInitialized) {
            downloadNotificationHelper = DownloadNotificationHelper(context, channelId)
        }
        return downloadNotificationHelper
    }

    /**
     * Each call returns a new factory over the shared download cache.
     */
    fun getMediaSourceFactory(context: Context): DefaultMediaSourceFactory {
        val cacheDataSourceFactory = getCacheDataSourceFactory(context)
        return DefaultMediaSourceFactory(context).setDataSourceFactory(cacheDataSourceFactory)
    }

    /**
     * A null sink factory makes the cache read-only here: data fetched upstream for uncached
     * ranges is not written back.
     */
    fun getCacheDataSourceFactory(context: Context): DataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(getDownloadCache(context))
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
            .setCacheWriteDataSinkFactory(null)
    }

    fun getExoDownloadHelper(
        context: Context,
        nordicDownloadResponse: VideoDownload,
        maxVideoBitrate: Int,
        keySetId: ByteArray?
    ): DownloadHelper {
        // For example, video tracks at 1, 3 and 6 Mbps with a 4 Mbps cap give 3 Mbps, the highest
        // one that fits; if none fits, exceeding the constraints still selects a video track
        // instead of none.
        val trackSelectionParameters =
            DefaultTrackSelector.Parameters.getDefaults(context).buildUpon()
                .setMaxVideoBitrate(maxVideoBitrate)
                .setExceedVideoConstraintsIfNecessary(true)
                .setForceHighestSupportedBitrate(true)
                .build()

        val dataSourceFactory = DefaultHttpDataSource.Factory()
        val castlabsLicense = nordicDownloadResponse.castlabsLicense
        // Without a castlabs license, the helper gets no DRM session manager.
        val drmSessionManager =
            if (castlabsLicense != null) getDrmSessionManager(
                castlabsLicense,
                dataSourceFactory,
                keySetId
            ) else null

        return DownloadHelper.forMediaItem(
            MediaItem.fromUri(nordicDownloadResponse.manifestUrl),
            trackSelectionParameters,
            DefaultRenderersFactory(context),
            dataSourceFactory,
            drmSessionManager,
        )
    }

    /**
     * The helper must already be prepared, since this reads its mapped track info. A language is
     * added once for each track format that carries it, so repeated languages are passed again.
     */
    fun addLanguagesTracks(helper: DownloadHelper) {
        for (language in getLanguageTracks(helper, C.TRACK_TYPE_TEXT)) {
            helper.addTextLanguagesToSelection(true, language)
        }
        for (language in getLanguageTracks(helper, C.TRACK_TYPE_AUDIO)) {
            helper.addAudioLanguagesToSelection(language)
        }
    }

    /**
     * Walks the periods, then the renderers of trackType, then their groups and formats, dropping
     * formats that have no language.
     */
    private fun getLanguageTracks(helper: DownloadHelper, trackType: Int): Sequence<String> {
        return mappedTrackInfos(helper)
            .flatMap { trackGroupArrays(it, trackType) }
            .flatMap { trackGroups(it) }
            .flatMap { languages(it) }
    }

    /**
     * Key requests go to the license url with the token header. In download mode a null keySetId
     * requests a new offline license, while a given one is reused.
     */
    private fun getDrmSessionManager(
        castlabsLicense: CastlabsLicense,
        factory: HttpDataSource.Factory,
        keySetId: ByteArray?
    ): DefaultDrmSessionManager {
        val drmCallback = HttpMediaDrmCallback(
            castlabsLicense.url,
            factory
        )
        drmCallback.setKeyRequestProperty(CASTLABS_HEADER_TOKEN, castlabsLicense.token)

        val drmSessionManager =
            DefaultDrmSessionManager.Builder().build(drmCallback)
        drmSessionManager.setMode(DefaultDrmSessionManager.MODE_DOWNLOAD, keySetId)

        return drmSessionManager
    }

    /**
     * A single database shared by the cache and the manager.
     */
    @Synchronized
    private fun getDatabaseProvider(context: Context): DatabaseProvider {
        if (!this::databaseProvider.isInitialized) {
            databaseProvider = StandaloneDatabaseProvider(context)
        }
        return databaseProvider
    }

    /**
     * Kept as one instance because SimpleCache allows only one instance per directory in a
     * process. NoOpCacheEvictor means nothing is evicted, so content stays until its download is
     * removed.
     */
    @Synchronized
    private fun getDownloadCache(context: Context): Cache {
        if (!this::downloadCache.isInitialized) {
            val downloadContentDirectory =
                File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY)
            downloadCache =
                SimpleCache(downloadContentDirectory, NoOpCacheEvictor(), getDatabaseProvider(context))
        }
        return downloadCache
    }

    /**
     * Falls back to internal storage when the external files dir is unavailable; changing this
     * moves where existing downloads are looked for.
     */
    private fun getDownloadDirectory(context: Context) =
        context.getExternalFilesDir(null) ?: context.filesDir

    /**
     * One mapped track info per period, produced lazily.
     */
    private fun mappedTrackInfos(helper: DownloadHelper) =
        (0 until helper.periodCount).asSequence().map { helper.getMappedTrackInfo(it) }

    /**
     * Keeps only the renderers whose type equals trackType and yields their track group arrays.
     */
    private fun trackGroupArrays(
        info: MappingTrackSelector.MappedTrackInfo,
        trackType: Int
    ) = (0 until info.rendererCount).asSequence()
        .filter { info.getRendererType(it) == trackType }
        .map { info.getTrackGroups(it) }

    private fun trackGroups(array: TrackGroupArray) =
        (0 until array.length).asSequence().map { array[it] }

    /**
     * Formats with a null language are skipped.
     */
    private fun languages(group: TrackGroup) =
        (0 until group.length).asSequence().mapNotNull { group.getFormat(it).language }
}
