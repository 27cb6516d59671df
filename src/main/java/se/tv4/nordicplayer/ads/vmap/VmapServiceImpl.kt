/*
 * Downloads VMAP and VAST ad documents and turns them into Vmap and VastAd models by walking an
 * XmlPullParser forward one event at a time. Both public loaders go through doHttpRequest, each
 * with its own parse entry point. Each nested parse method starts with the parser on its element's
 * opening tag. It consumes events up to that element's closing tag and returns, so the caller's
 * loop resumes right after the element. The one parser is the only shared state, so it must be
 * advanced strictly in this nested order. Collected ad breaks and ads are sorted, and each ad's
 * media files are narrowed to low-bitrate ones where any exist.
 */
package se.tv4.nordicplayer.ads.vmap

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.xmlpull.v1.XmlPullParser

import se.tv4.nordicplayer.ads.AdSource
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.ads.vmap.data.VastAd
import se.tv4.nordicplayer.ads.vmap.data.VastMediaFile
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEvent
import se.tv4.nordicplayer.ads.vmap.data.VastTrackingEventType
import se.tv4.nordicplayer.ads.vmap.data.Vmap
import se.tv4.nordicplayer.ads.vmap.data.VmapAdBreak

import timber.log.Timber

internal class VmapServiceImpl(internal val httpClient: OkHttpClient) : VmapService {
    override suspend fun loadVmap(url: String): Vmap = doHttpRequest(url) { parseVast(it) }

    /**
     * isImage is passed down to parseAd and parseMediaFiles, where it turns off the MIME type
     * whitelist. The result is null when the VAST closes without an Ad or when its first Ad has no
     * accepted media file.
     */
    override suspend fun loadSingleAd(url: String, isImage: Boolean): VastAd? =
        doHttpRequest(url) { parseSingleAdVast(it, isImage) }

    // Fetches the document on the IO dispatcher and hands the XML parser to [parse]
    internal suspend fun <T> doHttpRequest(url: String, parse: (XmlPullParser) -> T): T =
        withContext(Dispatchers.IO, VmapServiceImplDoHttpRequestClosure2(url, this, parse))

    /**
     * Scans the whole document until END_DOCUMENT and reacts only to vmap:AdBreak start tags, so
     * anything outside a break is skipped. Breaks that parseAdBreak rejects are silently left out
     * of the result.
     */
    private fun parseVast(parser: XmlPullParser): Vmap {
        val adBreaks = mutableListOf<VmapAdBreak>()

        while (true) {
            val eventType = parser.next()
            if (eventType == XmlPullParser.END_DOCUMENT) break
            if (eventType == XmlPullParser.START_TAG && parser.name == TAG_AD_BREAK) {
                parseAdBreak(parser)?.let { adBreaks += it }
            }
        }

        // An empty or single-element list is already ordered, so the sort only runs for two or
        // more breaks.
        if (adBreaks.size > 1) {
            adBreaks.sortWith(VmapServiceImplParseVastInlinedSortByClosure())
        }

        return Vmap(adBreaks)
    }

    private fun parseAdBreak(parser: XmlPullParser): VmapAdBreak? {
        // Offsets are parsed in UTC, so a Date's epoch millis equal the clock duration: "00:01:30"
        // gives 90000 and "00:00:05.500" gives 5500. The millisecond format is tried first because
        // a plain "HH:mm:ss" parse can stop early and drop the fraction. A value neither format
        // accepts yields null.
        val timeOffset =
            when (val timeOffset = parser.getAttributeValue(null, ATTR_TIME_OFFSET)) {
                null -> null
                // "start" is the only keyword offset. "end", a missing attribute and an
                // unparseable value all leave timeOffset null, and the break is dropped.
                POSITION_START -> 0L
                POSITION_END -> null
                else -> runCatching { TIME_FORMAT_WITH_MS.parse(timeOffset) }.getOrNull()?.time
                    ?: runCatching { TIME_FORMAT.parse(timeOffset) }.getOrNull()?.time
            }

        // On the null path the method returns without consuming the break's children. parseVast
        // then steps over them, and because it only acts on AdBreak start tags, their content is
        // ignored.
        if (timeOffset != null) {
            var ads: List<VastAd>? = null
            var trackingEvents: List<VastTrackingEvent> = emptyList()

            while (true) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            // If a break holds more than one VAST element, the last one parsed
                            // replaces the earlier ads.
                            TAG_VAST -> ads = parseAds(parser)
                            TAG_VMAP_TRACKING_EVENTS -> trackingEvents = parseTrackingEvents(parser)
                        }
                    }
                    XmlPullParser.END_TAG ->
                        if (parser.name == TAG_AD_BREAK) {
                            // A break with no VAST child returns null and is dropped. A VAST whose
                            // ads were all rejected still produces a break with an empty ad list.
                            return ads?.let { VmapAdBreak(timeOffset, it, trackingEvents) }
                        }
                }
            }
        }

        return null
    }

    /**
     * Entered on a VAST start tag; returns once the matching VAST end tag is reached.
     */
    private fun parseAds(parser: XmlPullParser): List<VastAd> {
        // Keep track of sequence to be able to sort the ads on their sequence number
        val adsSequence = mutableListOf<Pair<Int?, VastAd>>()

        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG ->
                    if (parser.name == TAG_AD) {
                        // The sequence must be read here, before parseAd moves the parser. A
                        // missing or non-numeric value becomes null rather than failing the ad.
                        val sequence = parser.getAttributeValue(null, ATTR_SEQUENCE)?.toIntOrNull()

                        // An ad that parseAd rejects is left out together with its sequence
                        // number.
                        parseAd(parser, false)?.let { adsSequence += sequence to it }
                    }
                XmlPullParser.END_TAG ->
                    if (parser.name == TAG_VAST) {
                        if (adsSequence.size > 1) {
                            adsSequence.sortWith(VmapServiceImplParseAdsInlinedSortByClosure())
                        }

                        return adsSequence.map { (_, ad) -> ad }
                    }
            }
        }
    }

    /**
     * Only the first Ad is parsed; the method returns immediately, so any later ads in the
     * document are never read.
     */
    private fun parseSingleAdVast(parser: XmlPullParser, isImage: Boolean): VastAd? {
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> if (parser.name == TAG_AD) return parseAd(parser, isImage)
                XmlPullParser.END_TAG -> if (parser.name == TAG_VAST) return null
            }
        }
    }

    /**
     * Fields are filled as matching elements appear, and repeated elements overwrite earlier
     * values. The ad is built only when the Ad end tag arrives.
     */
    private fun parseAd(parser: XmlPullParser, isImage: Boolean): VastAd? {
        var duration: Long? = null
        var title: String? = null
        var mediaFiles: List<VastMediaFile> = emptyList()
        val trackingEvents = mutableListOf<VastTrackingEvent>()
        var adType = AdType.DEFAULT
        var adSource = AdSource.DEFAULT
        var clickableUrl: String? = null
        var adId: String? = null
        var trackerId: String? = null
        var isLinear = false

        // Read before the loop because attributes belong to the current start tag and are gone
        // after next().
        val adExternalId = parser.getAttributeValue(null, ATTR_ID)

        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG ->
                    when (parser.name) {
                        // Set on a Linear start tag and cleared on its end tag, marking which
                        // children belong to the linear creative.
                        TAG_AD_LINEAR_CREATIVE -> isLinear = true
                        TAG_AD_TITLE -> title = parser.nextText()?.trim()
                        // Only a CreativeParameter whose name is AdType changes the type. Values
                        // other than sponsor, bumper or trailer keep the previous type, which is
                        // DEFAULT at first.
                        TAG_CREATIVE_PARAMETER ->
                            if (
                                parser.getAttributeValue(null, ATTR_NAME) ==
                                    CREATIVE_PARAMETER_NAME_AD_TYPE
                            ) {
                                adType =
                                    when (parser.nextText()?.trim()?.lowercase()) {
                                        AD_TYPE_SPONSOR -> AdType.SPONSOR
                                        AD_TYPE_BUMPER -> AdType.BUMPER
                                        AD_TYPE_TRAILER -> AdType.TRAILER
                                        else -> adType
                                    }
                            }
                        // Error and Impression URLs are collected anywhere inside the Ad, whether
                        // or not a Linear block is open.
                        TAG_ERROR ->
                            parseSingleTrackingEvent(parser, VastTrackingEventType.ERROR)
                                ?.let { trackingEvents.add(it) }
                        TAG_IMPRESSION ->
                            parseSingleTrackingEvent(parser, VastTrackingEventType.IMPRESSION)
                                ?.let { trackingEvents.add(it) }
                        TAG_PROGRAMMATIC -> adSource = AdSource.PROGRAMMATIC
                        // Each Creative overwrites trackerId, so with several creatives the last
                        // AdID attribute becomes the campaignId.
                        TAG_AD_CREATIVE -> trackerId = parser.getOptionalAttributeValue(ATTR_AD_ID)
                        TAG_AD_CREATIVE_UNIVERSAL_AD_ID -> adId = parser.nextText()?.trim()
                        else ->
                            if (isLinear) {
                                // Elements with these names outside an open Linear block are
                                // ignored.
                                when (parser.name) {
                                    // Duration uses only the whole-seconds format in UTC, so
                                    // "00:00:15" gives 15000 ms. A missing Duration leaves
                                    // durationMs null.
                                    TAG_CREATIVE_DURATION ->
                                        duration = parser.nextText()?.trim()?.let { TIME_FORMAT.parse(it) }?.time
                                    // A blank ClickThrough is stored as null instead of an empty
                                    // URL.
                                    TAG_CLICK_THROUGH ->
                                        clickableUrl = parser.nextText()?.trim()?.takeIf { it.isNotEmpty() }
                                    TAG_CLICK_TRACKING ->
                                        parseSingleTrackingEvent(parser, VastTrackingEventType.CLICK)
                                            ?.let { trackingEvents.add(it) }
                                    // A second MediaFiles block inside a Linear replaces the first
                                    // list rather than adding to it.
                                    TAG_MEDIA_FILES -> mediaFiles = parseMediaFiles(parser, isImage)
                                    TAG_TRACKING_EVENTS -> trackingEvents.addAll(parseTrackingEvents(parser))
                                }
                            }
                    }
                XmlPullParser.END_TAG ->
                    when (parser.name) {
                        TAG_AD_LINEAR_CREATIVE -> isLinear = false
                        TAG_AD -> {
                            // An ad with no accepted media file is rejected. parseAds then drops
                            // it, or loadSingleAd returns null.
                            if (mediaFiles.isEmpty()) {
                                return null
                            }

                            val sortedMediaFiles = mediaFiles.sortedWith(VmapServiceImplParseAdInlinedSortedByClosure())

                            // Keeps files at or below 3000 kbps; files with no bitrate never pass.
                            // With bitrates 1500 and 4500 only the 1500 file remains. With 4500
                            // and 6000 nothing passes, so the full sorted list is used instead.
                            val lowBandwidthMediaFiles =
                                sortedMediaFiles.filter { it.bitrateKbps != null && it.bitrateKbps <= 3000L }

                            // A missing Ad id attribute becomes an empty id through orEmpty.
                            return VastAd(
                                id = adExternalId.orEmpty(),
                                durationMs = duration,
                                mediaFiles = lowBandwidthMediaFiles.ifEmpty { sortedMediaFiles },
                                trackingEvents = trackingEvents,
                                title = title,
                                adType = adType,
                                adSource = adSource,
                                clickThroughUrl = clickableUrl,
                                universalAdId = adId,
                                campaignId = trackerId
                            )
                        }
                    }
            }
        }
    }

    /**
     * Serves both VAST TrackingEvents inside a Linear and vmap:TrackingEvents inside an AdBreak.
     * It accepts either Tracking tag name and stops at either closing name.
     */
    private fun parseTrackingEvents(parser: XmlPullParser): List<VastTrackingEvent> {
        val trackingEvents = mutableListOf<VastTrackingEvent>()

        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG ->
                    if (parser.name == TAG_TRACKING || parser.name == TAG_VMAP_TRACKING) {
                        val eventName = parser.getAttributeValue(null, ATTR_EVENT)
                        // nextText leaves the parser on the Tracking end tag, so the loop
                        // continues with the next sibling.
                        val url = parser.nextText()?.trim()

                        val trackingEventType =
                            when (eventName) {
                                TRACKING_EVENT_BREAK_START -> VastTrackingEventType.BREAK_START
                                TRACKING_EVENT_FIRST_QUARTILE -> VastTrackingEventType.FIRST_QUARTILE
                                TRACKING_EVENT_MIDPOINT -> VastTrackingEventType.MIDPOINT
                                TRACKING_EVENT_THIRD_QUARTILE -> VastTrackingEventType.THIRD_QUARTILE
                                TRACKING_EVENT_COMPLETE -> VastTrackingEventType.COMPLETE
                                TRACKING_EVENT_MUTE -> VastTrackingEventType.MUTE
                                TRACKING_EVENT_UNMUTE -> VastTrackingEventType.UNMUTE
                                TRACKING_EVENT_PAUSE -> VastTrackingEventType.PAUSE
                                TRACKING_EVENT_REWIND -> VastTrackingEventType.REWIND
                                TRACKING_EVENT_RESUME -> VastTrackingEventType.RESUME
                                TRACKING_EVENT_CLOSE -> VastTrackingEventType.CLOSE
                                TRACKING_EVENT_PLAYER_EXPAND -> VastTrackingEventType.PLAYER_EXPAND
                                TRACKING_EVENT_PLAYER_COLLAPSE ->
                                    VastTrackingEventType.PLAYER_COLLAPSE
                                TRACKING_EVENT_ACCEPT_INVITATION ->
                                    VastTrackingEventType.ACCEPT_INVITATION
                                else -> {
                                    // An unknown or missing event name is logged and skipped
                                    // without stopping the parse.
                                    Timber.e("Unknown tracking event type: $eventName")
                                    null
                                }
                            }

                        // An event is kept only when both its URL text and a known type are
                        // present.
                        if (url != null && trackingEventType != null) {
                            trackingEvents += VastTrackingEvent(trackingEventType, url)
                        }
                    }
                XmlPullParser.END_TAG ->
                    if (parser.name == TAG_TRACKING_EVENTS ||
                        parser.name == TAG_VMAP_TRACKING_EVENTS) {
                        return trackingEvents
                    }
            }
        }
    }

    private fun parseSingleTrackingEvent(
        parser: XmlPullParser,
        type: VastTrackingEventType
    ): VastTrackingEvent? {
        // nextText reads the element's text and leaves the parser on its end tag. The trimmed text
        // is used as the URL.
        return parser.nextText()?.trim()?.let { url -> VastTrackingEvent(type, url) }
    }

    /**
     * Entered on a MediaFiles start tag; returns the accepted files once its end tag is reached.
     */
    private fun parseMediaFiles(parser: XmlPullParser, isImage: Boolean): List<VastMediaFile> {
        val mediaFiles = mutableListOf<VastMediaFile>()

        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG ->
                    if (parser.name == TAG_MEDIA_FILE) {
                        // All attributes are read before nextText, because nextText moves past the
                        // start tag that owns them. Non-numeric bitrate, width or height values
                        // become null.
                        val bitrate = parser.getOptionalAttributeValue(ATTR_BITRATE)?.toLongOrNull()
                        val width = parser.getOptionalAttributeValue(ATTR_WIDTH)?.toIntOrNull()
                        val height = parser.getOptionalAttributeValue(ATTR_HEIGHT)?.toIntOrNull()
                        val mimeType = parser.getOptionalAttributeValue(ATTR_TYPE)
                        val url = parser.nextText()?.trim()

                        // A file needs both a URL and a type. When isImage is false its type must
                        // also be on the whitelist, so "image/png" is accepted only for image
                        // requests.
                        if (url != null && mimeType != null && (isImage || mimeType in SUPPORTED_MIME_TYPES)) {
                            mediaFiles += VastMediaFile(mimeType, url, bitrate, width, height)
                        } else {
                            Timber.e("Unsupported media: type: $mimeType, url: $url")
                        }
                    }
                XmlPullParser.END_TAG -> if (parser.name == TAG_MEDIA_FILES) return mediaFiles
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun XmlPullParser.getOptionalAttributeValue(name: String): String? {
        for (i in 0 until this.attributeCount) {
            if (getAttributeName(i) == name) {
                return getAttributeValue(i)
            }
        }

        return null
    }

    companion object {
        /**
         * All time formats share UTC so that parsed epoch millis equal the written duration; in a
         * local zone the zone offset would shift every value.
         */
        private val TIME_ZONE = TimeZone.getTimeZone("UTC")
        private val TIME_FORMAT = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TIME_ZONE }
        private val TIME_FORMAT_WITH_MS =
            SimpleDateFormat("HH:mm:ss.SSS", Locale.US).apply { timeZone = TIME_ZONE }
        /**
         * Media types accepted for non-image ads; anything else is logged and skipped in
         * parseMediaFiles.
         */
        private val SUPPORTED_MIME_TYPES =
            listOf("video/mp4", "video/webm", "video/3gpp", "audio/mp4", "audio/mpeg")

        private const val AD_TYPE_SPONSOR = "sponsor"
        private const val AD_TYPE_BUMPER = "bumper"
        private const val AD_TYPE_TRAILER = "trailer"

        private const val ATTR_EVENT = "event"
        private const val ATTR_ID = "id"
        private const val ATTR_NAME = "name"
        private const val ATTR_SEQUENCE = "sequence"
        private const val ATTR_TIME_OFFSET = "timeOffset"
        private const val ATTR_BITRATE = "bitrate"
        private const val ATTR_WIDTH = "width"
        private const val ATTR_HEIGHT = "height"
        private const val ATTR_TYPE = "type"
        private const val ATTR_AD_ID = "AdID"

        private const val POSITION_START = "start"
        private const val POSITION_END = "end"
        private const val CREATIVE_PARAMETER_NAME_AD_TYPE = "AdType"

        private const val TRACKING_EVENT_BREAK_START = "breakStart"
        private const val TRACKING_EVENT_FIRST_QUARTILE = "firstQuartile"
        private const val TRACKING_EVENT_MIDPOINT = "midpoint"
        private const val TRACKING_EVENT_THIRD_QUARTILE = "thirdQuartile"
        private const val TRACKING_EVENT_COMPLETE = "complete"
        private const val TRACKING_EVENT_MUTE = "mute"
        private const val TRACKING_EVENT_UNMUTE = "unmute"
        private const val TRACKING_EVENT_PAUSE = "pause"
        private const val TRACKING_EVENT_REWIND = "rewind"
        private const val TRACKING_EVENT_RESUME = "resume"
        private const val TRACKING_EVENT_CLOSE = "close"
        private const val TRACKING_EVENT_PLAYER_EXPAND = "playerExpand"
        private const val TRACKING_EVENT_PLAYER_COLLAPSE = "playerCollapse"
        private const val TRACKING_EVENT_ACCEPT_INVITATION = "acceptInvitation"

        private const val TAG_VAST = "VAST"
        /**
         * The vmap: tags are compared as literal prefixed names, so they only match when the
         * parser reports element names with their prefix.
         */
        private const val TAG_AD_BREAK = "vmap:AdBreak"
        private const val TAG_VMAP_TRACKING = "vmap:Tracking"
        private const val TAG_VMAP_TRACKING_EVENTS = "vmap:TrackingEvents"
        private const val TAG_TRACKING_EVENTS = "TrackingEvents"
        private const val TAG_TRACKING = "Tracking"
        private const val TAG_ERROR = "Error"
        private const val TAG_IMPRESSION = "Impression"
        private const val TAG_CLICK_TRACKING = "ClickTracking"
        private const val TAG_CLICK_THROUGH = "ClickThrough"
        private const val TAG_MEDIA_FILES = "MediaFiles"
        private const val TAG_MEDIA_FILE = "MediaFile"
        private const val TAG_AD = "Ad"
        private const val TAG_CREATIVE_DURATION = "Duration"
        private const val TAG_AD_TITLE = "AdTitle"
        private const val TAG_CREATIVE_PARAMETER = "CreativeParameter"
        private const val TAG_PROGRAMMATIC = "Programmatic"
        private const val TAG_AD_LINEAR_CREATIVE = "Linear"
        private const val TAG_AD_CREATIVE_UNIVERSAL_AD_ID = "UniversalAdId"
        private const val TAG_AD_CREATIVE = "Creative"
    }
}
