/*
 * Wraps an upstream data source factory in a CacheDataSource factory that reads and writes a
 * process-wide SimpleCache under the app's cache folder. The cache is created lazily, once, by a
 * synchronized companion getter and is shared by every VideoCache instance.
 */
package se.tv4.nordicplayer.player.cache

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

private const val VIDEO_CACHE_DIRECTORY = "video_cache"

/**
 * 200 × 1024 × 1024 = 209,715,200 bytes; the LRU evictor drops the least recently used content
 * once the cache would grow past this.
 */
private const val VIDEO_CACHE_MAX_BYTES = 200L * 1024 * 1024

/**
 * Disk cache for played video segments, used when PlayerSettings.enableCache is on.
 */
@OptIn(UnstableApi::class)
internal class VideoCache(context: Context, upstreamDataSourceFactory: DataSource.Factory) {

    /**
     * FLAG_IGNORE_CACHE_ON_ERROR makes reads fall back to the upstream source when reading the
     * cache fails.
     */
    val cacheDataSourceFactory: DataSource.Factory = CacheDataSource.Factory()
        .setCache(getCache(context.applicationContext))
        .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    private companion object {
        private var cache: Cache? = null

        // One SimpleCache per folder and process
        @Synchronized
        fun getCache(context: Context): Cache = cache ?: SimpleCache(
            File(context.cacheDir, VIDEO_CACHE_DIRECTORY),
            LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_MAX_BYTES),
            StandaloneDatabaseProvider(context),
        ).also { cache = it }
    }
}
