/*
 * Routes each media item to one of two delegate factories by its custom cache key. Items marked
 * "no_cache" skip the disk cache, and all others go through it. The setters forward DRM and
 * load-error settings to both delegates, so either path is configured alike, and they return this
 * factory for chaining.
 */
package se.tv4.nordicplayer.player.cache

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

private const val NO_CACHE_KEY = "no_cache"

/**
 * Builds media sources through the caching factory, unless the media item's custom cache key is "no_cache"
 * (live and SSAI streams).
 */
@OptIn(UnstableApi::class)
internal class ConditionalCachingMediaSourceFactory(
    private val defaultMediaSourceFactory: MediaSource.Factory,
    private val cachingMediaSourceFactory: MediaSource.Factory,
) : MediaSource.Factory {

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        defaultMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        cachingMediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        defaultMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        cachingMediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    /**
     * Only the default factory's types are reported, so a type supported by the caching factory
     * alone is not advertised.
     */
    override fun getSupportedTypes(): IntArray = defaultMediaSourceFactory.supportedTypes

    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        if (mediaItem.localConfiguration?.customCacheKey == NO_CACHE_KEY) {
            defaultMediaSourceFactory.createMediaSource(mediaItem)
        } else {
            cachingMediaSourceFactory.createMediaSource(mediaItem)
        }
}
