/*
 * Fetches Prism ad data over HTTP on the IO dispatcher and stream-parses the JSON with Android's
 * JsonReader into a PrismAdSession (a full session object) or a PrismAdSessionUpdate (a bare array
 * of ad breaks). The parse functions form a descent: session, then ad breaks, then ads, then
 * tracking events and click URLs. Each one consumes exactly one JSON value and leaves the reader
 * just after it, so the caller's loop can keep reading sibling keys. Unknown keys are skipped. The
 * initial load reports failure by throwing IOException, while the update load returns an Either
 * error describing the failure.
 */
package se.tv4.nordicplayer.ads.prism

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import se.tv4.nordicplayer.ads.prism.data.PrismAdSession
import se.tv4.nordicplayer.ads.prism.data.PrismAdSessionUpdate
import se.tv4.nordicplayer.ads.prism.data.PrismAdSessionUpdateError
import se.tv4.nordicplayer.util.Either
import timber.log.Timber
import kotlin.time.Duration.Companion.milliseconds
import android.util.JsonReader
import android.util.JsonToken
import androidx.core.net.toUri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import se.tv4.nordicplayer.ads.AdSource
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.ads.prism.data.PrismAd
import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEvent
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.util.secondsToMillis

/**
 * Holds no state besides the shared OkHttpClient, so both loads can run concurrently.
 */
internal class PrismLoaderServiceImpl(
    private val httpClient: OkHttpClient,
) : PrismLoaderService {
    /**
     * Any HTTP, status or parse failure surfaces as a thrown exception; only a successful response
     * with a body is parsed.
     */
    override suspend fun loadPrismAdSession(uri: Uri): PrismAdSession = withContext(Dispatchers.IO) {
        val timeStart = System.currentTimeMillis()
        val request = Request.Builder()
            .url(uri.toString())
            .get()
            .build()
        // execute() blocks, which is why the call runs inside Dispatchers.IO; exceptions from it
        // are not caught here.
        val response = httpClient.newCall(request)
            .execute()

        // use closes the response on every path, including when the status check below throws.
        return@withContext response.use {
            val body: ResponseBody? = it.body
            if (!it.isSuccessful || body == null) {
                // Reads the whole error body into the message, so the server's error text reaches
                // the caller.
                throw IOException("Prism request failed, code: ${it.code}, message: ${body?.string()}")
            }
            // Parse time is measured on its own, while totalTime also includes the network round
            // trip since timeStart.
            val parseTimeStart = System.currentTimeMillis()
            // Closing the JsonReader also closes the body stream it wraps.
            body.bufferedReader().use { reader ->
                parsePrismAdSession(reader, uri)
            }.also {
                val parseTime = (System.currentTimeMillis() - parseTimeStart)
                    .milliseconds
                    .toString()
                val totalTime = (System.currentTimeMillis() - timeStart)
                    .milliseconds
                    .toString()
                Timber.d("Parse time taken: $parseTime, total: $totalTime")
            }
        }
    }

    /**
     * HTTP and status failures are returned as Either.Error instead of thrown. An exception during
     * parsing of a successful body still propagates.
     */
    override suspend fun loadPrismAdSessionUpdate(uri: Uri): Either<PrismAdSessionUpdate, PrismAdSessionUpdateError> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(uri.toString())
                .get()
                .build()
            val response = try {
                httpClient.newCall(request)
                    .execute()
            } catch (e: Exception) {
                // Only IOException counts as a network error; httpCode stays null because no
                // response exists.
                val isNetworkError = e is IOException
                Timber.e(e, "loadPrismAdSessionUpdate failed, isNetworkError: $isNetworkError")
                return@withContext Either.Error(PrismAdSessionUpdateError(httpCode = null, isNetworkError = isNetworkError))
            }

            // The response is not wrapped in use here, so the error path below must close the body
            // itself.
            val body = response.body
            if (!response.isSuccessful || body == null) {
                Timber.e("loadPrismAdSessionUpdate failed code: ${response.code}")
                body?.close()
                return@withContext Either.Error(PrismAdSessionUpdateError(httpCode = response.code, isNetworkError = false))
            }

            // The update body must be a top-level JSON array of ad breaks, unlike the object
            // expected by loadPrismAdSession.
            Either.Success(
                body.bufferedReader()
                    .use { reader ->
                        PrismAdSessionUpdate(parseAdBreaks(reader))
                    },
            )
        }
}

/**
 * Despite the name, returns a JsonReader: the byte stream is decoded as UTF-8 through a buffer of
 * 64 * 1024 = 65536 chars.
 */
private fun ResponseBody.bufferedReader(bufferSize: Int = 64 * 1024): JsonReader {
    val inputStreamReader = InputStreamReader(byteStream(), StandardCharsets.UTF_8)
    val bufferedReader = BufferedReader(inputStreamReader, bufferSize)
    return JsonReader(bufferedReader)
}

/**
 * Expects a JSON object whose keys may come in any order. manifestUrl and sessionExpire are
 * required; trackingData defaults to an empty list, while pollingInterval and trackingUrl may be
 * absent or null.
 */
@Throws(IOException::class)
internal fun parsePrismAdSession(parser: JsonReader, baseUri: Uri): PrismAdSession {
    var adBreaks: List<PrismAdBreak> = emptyList()

    parser.beginObject()

    var sessionExpiresAt: Instant? = null
    var pollingInterval: Duration? = null
    var manifestUrl: String? = null
    var trackingUrl: String? = null

    while (parser.hasNext()) {
        when (parser.nextName()) {
            TAG_AD_BREAKS -> adBreaks = parseAdBreaks(parser)
            // Instant.parse expects an ISO-8601 instant and throws DateTimeParseException, not
            // IOException, on a malformed value.
            TAG_SESSION_EXPIRES_AT -> sessionExpiresAt =
                parser.optionalString()?.let(Instant::parse)
            // The value is whole seconds, e.g. 10 becomes 10.seconds. nextInt rejects a fractional
            // number such as 2.5.
            TAG_POLLING_INTERVAL -> pollingInterval = parser.optionalInt()?.seconds
            TAG_MANIFEST_URL -> manifestUrl = parser.optionalString()
            TAG_TRACKING_URL -> trackingUrl = parser.optionalString()
            else -> parser.skipValue()
        }
    }

    parser.endObject()

    // Checked only after the loop because the required keys can appear anywhere in the object.
    if (manifestUrl == null || sessionExpiresAt == null) {
        throw IOException("Manifest URL and session expiration time must not be null")
    }

    // Replaces everything after the base URI's last '/' with manifestUrl. For example, base
    // ".../live/session" with manifestUrl "index.m3u8" gives ".../live/index.m3u8".
    val realManifestUrl = baseUri.toString().replaceAfterLast('/', manifestUrl).toUri()

    return PrismAdSession(
        manifestUri = realManifestUrl,
        sessionExpiresAtMsEpoch = sessionExpiresAt.toEpochMilli(),
        adBreaks = adBreaks,
        trackingUrl = trackingUrl,
        pollingInterval = pollingInterval,
    )
}

/**
 * Used both for the session's trackingData and for the whole update body; an empty array yields an
 * empty list.
 */
private fun parseAdBreaks(parser: JsonReader): List<PrismAdBreak> = buildList {
    parser.beginArray()
    while (parser.hasNext()) {
        // The same reader is passed down; parseAdBreak advances it past exactly one object.
        val nestedParser = parser
        add(parseAdBreak(nestedParser))
    }
    parser.endArray()
}

/**
 * breakStart and breakEnd are numbers in seconds, converted to milliseconds and then to Durations.
 * Unlike keys read with optionalString, they do not accept JSON null.
 */
@Throws(IOException::class)
private fun parseAdBreak(parser: JsonReader): PrismAdBreak {
    var startTime: Long? = null
    var endTime: Long? = null
    var trackingEvents: List<VastTrackingEvent> = emptyList()
    var ads: List<PrismAd> = emptyList()

    parser.beginObject()

    while (parser.hasNext()) {
        when (parser.nextName()) {
            TAG_BREAK_START -> startTime = parser.nextDouble().secondsToMillis
            TAG_BREAK_END -> endTime = parser.nextDouble().secondsToMillis
            TAG_TRACKING_EVENTS -> trackingEvents = parseTrackingEvents(parser)
            TAG_ADS -> ads = parseAds(parser)
            else -> parser.skipValue()
        }
    }

    parser.endObject()

    // A break missing either time fails the whole parse rather than being dropped.
    if (startTime == null || endTime == null) {
        throw IOException("Ad break start and end times must not be null")
    }

    return PrismAdBreak(
        start = startTime.milliseconds,
        end = endTime.milliseconds,
        ads = ads,
        trackingEvents = trackingEvents,
    )
}

/**
 * Each array element must be an ad object; one ad without start or end fails the entire list.
 */
@Throws(IOException::class)
private fun parseAds(parser: JsonReader): List<PrismAd> = buildList {
    parser.beginArray()
    while (parser.hasNext()) {
        val nestedParser = parser
        add(parseAd(nestedParser))
    }
    parser.endArray()
}

/**
 * defaultEventType supplies the type for entries with no event key, as used for impressions.
 * Entries with an unrecognized event name or no url are dropped.
 */
@Throws(IOException::class)
private fun parseTrackingEvents(
    parser: JsonReader,
    defaultEventType: VastTrackingEventType? = null,
): List<VastTrackingEvent> = buildList {
    parser.beginArray()
    while (parser.hasNext()) {
        parseTrackingEvent(parser, defaultEventType)?.also { add(it) }
    }
    parser.endArray()
}

@Throws(IOException::class)
private fun parseTrackingEvent(
    parser: JsonReader,
    defaultEventType: VastTrackingEventType? = null,
): VastTrackingEvent? {
    // An event key that is present overrides the default: an unknown name or a null value sets
    // type to null, so the entry is dropped even when a default was given.
    var type: VastTrackingEventType? = defaultEventType
    var url: String? = null

    parser.beginObject()
    while (parser.hasNext()) {
        when (parser.nextName()) {
            TAG_TRACKING_EVENT_NAME -> type = parser.optionalString()?.getToTrackingEventType()
            TAG_TRACKING_EVENT_URL -> url = parser.optionalString()
            else -> parser.skipValue()
        }
    }
    parser.endObject()

    // Returning null instead of throwing lets parseTrackingEvents skip this entry and keep the
    // rest of the array.
    if (type == null || url == null) {
        return null
    }
    return VastTrackingEvent(type, url)
}

/**
 * Gathers tracking events from trackingEvents, impressions and clickTracking into one list, in the
 * order those keys appear.
 */
@Throws(IOException::class)
private fun parseAd(parser: JsonReader): PrismAd {
    var startTime: Long? = null
    var endTime: Long? = null
    var universalAdId: String? = null
    var campaignId: String? = null
    var title: String? = null
    var clickThroughUrl: String? = null
    var adType: AdType? = null
    val trackingEvents = mutableListOf<VastTrackingEvent>()

    parser.beginObject()
    while (parser.hasNext()) {
        when (parser.nextName()) {
            TAG_AD_START -> startTime = parser.nextDouble().secondsToMillis
            TAG_AD_END -> endTime = parser.nextDouble().secondsToMillis
            TAG_UNIVERSAL_AD_ID -> universalAdId = parser.optionalString()
            TAG_CAMPAIGN_ID -> campaignId = parser.optionalString()
            TAG_AD_TITLE -> title = parser.optionalString()
            // A missing, null or unrecognized adType string becomes AdType.DEFAULT.
            TAG_AD_TYPE -> adType = when (parser.optionalString()) {
                AD_TYPE_TRAILER -> AdType.TRAILER
                AD_TYPE_BUMPER -> AdType.BUMPER
                AD_TYPE_SPONSOR -> AdType.SPONSOR
                else -> AdType.DEFAULT
            }
            // Appends rather than replaces, so repeated or multiple event keys accumulate.
            TAG_TRACKING_EVENTS -> trackingEvents += parseTrackingEvents(parser)
            TAG_IMPRESSIONS -> trackingEvents += parseTrackingEvents(parser, VastTrackingEventType.IMPRESSION)
            // Each click-tracking URL becomes a CLICK event.
            TAG_CLICK_TRACKING -> {
                parseClickTrackingUrls(parser).mapTo(trackingEvents) { url ->
                    VastTrackingEvent(VastTrackingEventType.CLICK, url)
                }
            }
            // An empty url string is turned into null so that no empty Uri is built.
            TAG_CLICK_THROUGH -> clickThroughUrl = parseClickThroughUrl(parser)?.ifEmpty { null }
            else -> parser.skipValue()
        }
    }
    parser.endObject()

    // Same rule as for ad breaks: both times are required, or the whole parse throws.
    if (startTime == null || endTime == null) {
        throw IOException("Ad start and end times must not be null")
    }

    return PrismAd(
        start = startTime.milliseconds,
        end = endTime.milliseconds,
        universalAdId = universalAdId,
        campaignId = campaignId,
        title = title,
        trackingEvents = trackingEvents,
        clickThroughUri = clickThroughUrl?.toUri(),
        adType = adType ?: AdType.DEFAULT,
        adSource = AdSource.DEFAULT,
    )
}

/**
 * Returns the url inside the clickThrough object, or null when clickThrough is JSON null or has no
 * url key.
 */
@Throws(IOException::class)
private fun parseClickThroughUrl(parser: JsonReader): String? {
    // If clickThrough is null, parser.peek() returns
    // JsonToken.NULL instead of JsonToken.BEGIN_OBJECT
    if (parser.peek() == JsonToken.NULL) {
        parser.nextNull()
        return null
    }

    parser.beginObject()
    var url: String? = null
    while (parser.hasNext()) {
        when (parser.nextName()) {
            TAG_CLICK_URL -> url = parser.optionalString()
            else -> parser.skipValue()
        }
    }
    parser.endObject()
    // Other keys in the object were skipped, so the reader now sits just after the object.
    return url
}

/**
 * Reads an array of objects and collects each object's url. Objects without a url, or with a null
 * url, add nothing.
 */
@Throws(IOException::class)
private fun parseClickTrackingUrls(parser: JsonReader): List<String> = buildList {
    // If clickTracking is null, parser.peek() returns
    // JsonToken.NULL instead of JsonToken.BEGIN_ARRAY
    if (parser.peek() == JsonToken.NULL) {
        parser.nextNull()
        return@buildList
    }

    parser.beginArray()
    while (parser.hasNext()) {
        parser.beginObject()
        while (parser.hasNext()) {
            when (parser.nextName()) {
                // Repeated url keys in one object each add an entry.
                TAG_CLICK_URL -> parser.optionalString()?.also { add(it) }
                else -> parser.skipValue()
            }
        }
        parser.endObject()
    }
    parser.endArray()
}

/**
 * Maps Prism event names to VAST types. Any name not listed maps to null, which makes
 * parseTrackingEvent drop the event.
 */
private fun String.getToTrackingEventType(): VastTrackingEventType? = when (this) {
    TRACKING_EVENT_FIRST_QUARTILE -> VastTrackingEventType.FIRST_QUARTILE
    TRACKING_EVENT_MIDPOINT -> VastTrackingEventType.MIDPOINT
    TRACKING_EVENT_THIRD_QUARTILE -> VastTrackingEventType.THIRD_QUARTILE
    TRACKING_EVENT_MUTE -> VastTrackingEventType.MUTE
    TRACKING_EVENT_UNMUTE -> VastTrackingEventType.UNMUTE
    TRACKING_EVENT_PAUSE -> VastTrackingEventType.PAUSE
    TRACKING_EVENT_RESUME -> VastTrackingEventType.RESUME
    TRACKING_EVENT_REWIND -> VastTrackingEventType.REWIND
    TRACKING_EVENT_BREAK_START -> VastTrackingEventType.BREAK_START
    TRACKING_EVENT_COMPLETE -> VastTrackingEventType.COMPLETE
    // breakEnd is reported as a complete event
    TRACKING_EVENT_BREAK_END -> VastTrackingEventType.COMPLETE
    TRACKING_EVENT_ACCEPT_INVITATION -> VastTrackingEventType.ACCEPT_INVITATION
    TRACKING_EVENT_CLOSE -> VastTrackingEventType.CLOSE
    TRACKING_EVENT_PLAYER_COLLAPSE -> VastTrackingEventType.PLAYER_COLLAPSE
    TRACKING_EVENT_PLAYER_EXPAND -> VastTrackingEventType.PLAYER_EXPAND
    else -> null
}

/**
 * Consumes a JSON null token so that the reader still advances past the value.
 */
@Throws(IOException::class)
private fun JsonReader.optionalString(): String? {
    if (peek() == JsonToken.NULL) {
        nextNull()
        return null
    }
    return nextString()
}

/**
 * Same as optionalString, but nextInt throws on a non-integer value.
 */
@Throws(IOException::class)
private fun JsonReader.optionalInt(): Int? {
    if (peek() == JsonToken.NULL) {
        nextNull()
        return null
    }
    return nextInt()
}

/**
 * Key names and values in the Prism JSON. "breakEnd" serves both as an ad-break key and as a
 * tracking-event name, and "url" is used for both click and tracking-event URLs. They never clash
 * because each is matched in a different parse function.
 */
private const val TAG_ADS: String = "ads"
private const val TAG_CAMPAIGN_ID = "campaignId"
private const val TAG_UNIVERSAL_AD_ID = "universalAdId"
private const val TAG_CLICK_THROUGH = "clickThrough"
private const val TAG_CLICK_URL = "url"
private const val TAG_CLICK_TRACKING = "clickTracking"
private const val TAG_IMPRESSIONS = "impressions"
private const val TAG_AD_TYPE = "adType"
private const val AD_TYPE_TRAILER = "trailer"
private const val AD_TYPE_BUMPER = "bumper"
private const val AD_TYPE_SPONSOR = "sponsor"
private const val TAG_AD_TITLE = "title"
private const val TAG_TRACKING_EVENTS = "trackingEvents"
private const val TAG_TRACKING_EVENT_NAME = "event"
private const val TAG_TRACKING_EVENT_URL = "url"
private const val TAG_POLLING_INTERVAL = "pollingInterval"
private const val TAG_TRACKING_URL = "trackingUrl"
private const val TAG_MANIFEST_URL = "manifestUrl"
/**
 * The session expiry is read from the "sessionExpire" key.
 */
private const val TAG_SESSION_EXPIRES_AT = "sessionExpire"
/**
 * Ad breaks sit under "trackingData" in the session object.
 */
private const val TAG_AD_BREAKS = "trackingData"
private const val TAG_AD_END = "adEnd"
private const val TAG_AD_START = "adStart"
private const val TAG_BREAK_END = "breakEnd"
private const val TAG_BREAK_START = "breakStart"
private const val TRACKING_EVENT_ACCEPT_INVITATION = "acceptInvitation"
private const val TRACKING_EVENT_BREAK_END = "breakEnd"
private const val TRACKING_EVENT_CLOSE = "close"
private const val TRACKING_EVENT_PLAYER_COLLAPSE = "playerCollapse"
private const val TRACKING_EVENT_PLAYER_EXPAND = "playerExpand"
private const val TRACKING_EVENT_BREAK_START = "breakStart"
private const val TRACKING_EVENT_COMPLETE = "complete"
private const val TRACKING_EVENT_MUTE = "mute"
private const val TRACKING_EVENT_PAUSE = "pause"
private const val TRACKING_EVENT_RESUME = "resume"
private const val TRACKING_EVENT_REWIND = "rewind"
private const val TRACKING_EVENT_UNMUTE = "unmute"
private const val TRACKING_EVENT_FIRST_QUARTILE = "firstQuartile"
private const val TRACKING_EVENT_MIDPOINT = "midpoint"
private const val TRACKING_EVENT_THIRD_QUARTILE = "thirdQuartile"
