/*
 * Fetches a WebVTT thumbnail map, turns each cue into an image path plus an xywh region, and
 * serves the bitmap region whose cue time is nearest a requested playback time. The first getImage
 * starts the map request in the coroutine scope and stores its Deferred, so later calls await that
 * same result. When the request finishes, it publishes to available. Bitmaps load through Glide,
 * optionally via an image proxy, into an in-memory LRU cache, and the cues just before and after
 * each served one are prefetched. The map request itself goes through an OkHttp client backed by a
 * disk cache shared across providers.
 */
package se.tv4.nordicplayer.trickplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.LruCache
import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.webvtt.WebvttParser
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.math.abs
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.util.getHttpStatusCode
import se.tv4.nordicplayer.util.usToMs
import se.tv4.nordicplayer.util.userAgentVersionData
import se.tv4.nordicplayer.util.makeGetHttpRequestBinary
import se.tv4.nordicplayer.video.Thumbnails
import timber.log.Timber

internal class TrickPlayProvider(
    val thumbnails: Thumbnails,
    httpClient: OkHttpClient,
    private val imageProxyUrl: String?,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) {

    constructor(
        thumbnails: Thumbnails,
        player: Player,
        context: Context,
        coroutineScope: CoroutineScope,
    ) : this(
        thumbnails = thumbnails,
        httpClient = httpClientFor(player),
        imageProxyUrl = player.playerConfig.playerSettings.imageProxyUrl,
        context = context,
        coroutineScope = coroutineScope,
    )

    companion object {
        // Only a LocalPlayer can supply a configured client, built with its user agent data; any
        // other player, or a null client, falls back to a plain OkHttpClient.
        private fun httpClientFor(player: Player): OkHttpClient =
            (player as? LocalPlayer)?.httpWorkaround
                ?.getOkHttpClient(player.playerInit.userAgentVersionData)
                ?: OkHttpClient()

        // 20 × 1024 × 1024 = 20,971,520 bytes of disk cache for the map responses.
        private const val HTTP_CACHE_SIZE = 20L * 1024 * 1024

        // Created lazily by the first caller and reused after that, so later providers share the
        // cache directory of whichever context came first.
        private var sharedHttpCache: Cache? = null

        // One OkHttp cache per folder and process
        @Synchronized
        private fun httpCacheFor(context: Context): Cache = sharedHttpCache
            ?: Cache(context.applicationContext.cacheDir, HTTP_CACHE_SIZE).also { sharedHttpCache = it }

        // The LruCache limit is compared against sizeOf, so this caps total bitmap bytes: a
        // 1920×1080 ARGB_8888 sheet takes 1920 × 1080 × 4 = 8,294,400 bytes, so about six such
        // sheets fit.
        private const val MAX_CACHE_SIZE_BYTES = 50_000_000 // 50mb
        // Proxied URLs take the form imageProxyUrl + "/?source=" + the URL-encoded image URL.
        private const val IMAGE_PROXY_REQUEST_PATH = "/?source="
    }

    private val trickPlayUrl = thumbnails.url
    private val httpCache = httpCacheFor(context)
    private val cachedHttpClient = httpClient.newBuilder().cache(httpCache).build()
    /**
     * Set on the first getImage and never reset, so an empty result from a failed request is
     * reused for this provider's lifetime.
     */
    private var imageMapRequest: Deferred<List<TrickPlayImage>>? = null
    private val webVttParser = WebvttParser()
    /**
     * Must match the whole cue text; e.g. "s1.jpg#xywh=160,0,160,90" yields path s1.jpg and a
     * 160×90 region at x 160, y 0.
     */
    private val imageUrlPattern = "([^#]*)#xywh=([0-9]+),([0-9]+),([0-9]+),([0-9]+)".toRegex()

    /**
     * Cue paths resolve against the map URL's directory: ".../thumbs/map.vtt" gives ".../thumbs/".
     * With no slash, the whole URL becomes the prefix.
     */
    private val imageBaseUrl: String = trickPlayUrl
        .lastIndexOf('/')
        .let { index -> if (index >= 0) trickPlayUrl.substring(0, index + 1) else trickPlayUrl }

    // In-memory bitmap cache, sized by bitmap byte count
    private val imageCache = object : LruCache<String, Bitmap>(MAX_CACHE_SIZE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Null until the first map request completes, then true if at least one cue parsed. It is
     * false otherwise, including after a failed request.
     */
    private val _available = MutableStateFlow<Boolean?>(null)
    val available: StateFlow<Boolean?> = _available

    suspend fun getImage(timeMs: Long): ImageRegion? {
        Timber.d("Get trick play image at: $timeMs")
        // Later calls await the stored Deferred instead of fetching the map again.
        val images = imageMapRequest?.await()
            ?: coroutineScope.async { requestThumbnailCues() }
                .also { imageMapRequest = it }
                .await()

        if (images.isEmpty()) return null

        // Picks the cue with the closest start time, so a time before the first cue or past the
        // last still returns the nearest end cue.
        val image = images.getAtTime(timeMs)
        if (image == null) {
            Timber.e("No trick play image at: $timeMs")
            return null
        }

        val imagePath = image.getUrl()
        Timber.d("Trick play image URL: $imagePath")

        // A failed bitmap load returns null before any neighbours are prefetched.
        val bitmap = loadImage(imagePath) ?: return null
        precacheAround(image, images)
        return ImageRegion(
            bitmap,
            image.regionX,
            image.regionY,
            image.regionWidth,
            image.regionHeight,
        )
    }

    private fun precacheAround(
        trickPlayImage: TrickPlayImage,
        list: List<TrickPlayImage>,
    ) {
        val index = list.indexOf(trickPlayImage)
        if (index < 0) return
        // getOrNull yields null past either end; e.g. for index 0, only index 1 is prefetched.
        val neighbors = listOf(
            list.getOrNull(index - 1),
            list.getOrNull(index + 1),
        )
        neighbors.forEach { neighbor ->
            if (neighbor != null) {
                val url = neighbor.getUrl()
                // Launched without waiting, because the only effect is filling imageCache for the
                // next getImage.
                coroutineScope.launch { loadImage(url) }
            }
        }
    }

    /**
     * Best-effort hint: if the trick play map hasn't been requested yet, kick it off so the
     * first [getImage] sees a warm cache.
     */
    suspend fun precacheAt(timeMs: Long) {
        if (imageMapRequest != null) return
        getImage(timeMs)
    }

    private suspend fun requestThumbnailCues(): List<TrickPlayImage> {
        // Download and parsing run on the IO dispatcher. Any exception there becomes an empty list
        // rather than propagating to getImage.
        val result = withContext(Dispatchers.IO) {
            try {
                Timber.d("Request trick play cues from $trickPlayUrl")
                val binaryData = makeGetHttpRequestBinary(cachedHttpClient, trickPlayUrl)
                val cues = mutableListOf<CuesWithTiming>()
                webVttParser.parse(
                    /* data = */ binaryData,
                    /* start = */ 0,
                    /* length = */ binaryData.size,
                    /* outputOptions = */ SubtitleParser.OutputOptions.allCues(),
                    /* output = */ Consumer { cuesWithTiming -> cues.add(cuesWithTiming) },
                )
                Timber.d("${cues.size} trick play cues loaded")
                cues.mapNotNull { it.parseThumbnailCue() }
            } catch (exception: Exception) {
                val statusCode = exception.getHttpStatusCode()
                // A 404 means this asset has no thumbnail map, so it is logged at debug level;
                // other failures are logged as errors.
                if (statusCode != 404) {
                    Timber.e(exception, "Trick play request failed")
                } else {
                    Timber.d("No trick play for $trickPlayUrl")
                }
                emptyList()
            }
        }
        _available.value = result.isNotEmpty()
        return result
    }

    private fun CuesWithTiming.parseThumbnailCue(): TrickPlayImage? {
        // Only the first cue of each timed group is read. A group failing any step below returns
        // null and is dropped by mapNotNull.
        val cue = cues.firstOrNull() ?: return null
        val cueText = cue.text?.toString() ?: return null
        val result = imageUrlPattern.matchEntire(cueText) ?: return null

        val path = result.groups[1]?.value ?: return null
        val regionX = result.getIntGroup(2) ?: return null
        val regionY = result.getIntGroup(3) ?: return null
        val regionWidth = result.getIntGroup(4) ?: return null
        val regionHeight = result.getIntGroup(5) ?: return null

        return TrickPlayImage(
            timeMs = startTimeUs.usToMs,
            path = path,
            regionX = regionX,
            regionY = regionY,
            regionWidth = regionWidth,
            regionHeight = regionHeight,
        )
    }

    private fun TrickPlayImage.getUrl(): String = imageBaseUrl + path

    /**
     * The cache is keyed by the unproxied URL and checked before suspending, so a hit never
     * touches Glide.
     */
    private suspend fun loadImage(url: String): Bitmap? =
        imageCache.get(url) ?: suspendCancellableCoroutine { continuation: CancellableContinuation<Bitmap?> ->
            val imageUrl = if (imageProxyUrl != null) {
                imageProxyUrl + IMAGE_PROXY_REQUEST_PATH + URLEncoder.encode(url, Charsets.UTF_8.name())
            } else {
                url
            }

            val target = object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    imageCache.put(url, resource)
                    // The isActive check skips resuming a continuation that was already cancelled.
                    // The Glide request is not cleared on cancellation, so a late bitmap still
                    // lands in imageCache.
                    if (continuation.isActive) continuation.resume(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Timber.e("Failed to load trick play image from $imageUrl")
                    if (continuation.isActive) continuation.resume(null)
                }

                // Nothing to release, because the bitmap stays referenced from imageCache.
                override fun onLoadCleared(placeholder: Drawable?) = Unit
            }

            Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .into(target)
        }

    private fun MatchResult.getIntGroup(index: Int): Int? =
        groups[index]?.value?.toInt()
}

/**
 * Linear scan on every lookup; minByOrNull keeps the first minimum, so for cues at 0 and 10000 ms
 * a request at 5000 ms returns the 0 ms cue.
 */
private fun List<TrickPlayImage>.getAtTime(timeMs: Long): TrickPlayImage? {
    return minByOrNull { abs(it.timeMs - timeMs) }
}
