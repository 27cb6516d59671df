/*
 * Builds ads providers through AdsProviderFactory with a FakeLocalPlayer and points them at one
 * MockWebServer. Its dispatcher records every request path and answers with the first registered
 * body whose key occurs in the path, or an empty 204 otherwise. Each test therefore only registers
 * the documents it needs: a FreeWheel VMAP, a VAST pause ad, a VelnoDex VMAP or a Prism session,
 * all built by the helpers at the end. Main-dispatcher work advances only when awaitMain idles the
 * Robolectric main looper, which also polls for states and tracking requests.
 */
package se.tv4.nordicplayer.ads

import android.app.Application
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import se.tv4.nordicplayer.ads.prism.PrismAdsProvider
import se.tv4.nordicplayer.ads.velnodex.VelnoDexAdsProvider
import se.tv4.nordicplayer.ads.vmap.VmapServiceImpl
import se.tv4.nordicplayer.ads.vmap.freewheel.FreeWheelAdsProvider
import se.tv4.nordicplayer.player.StreamType
import se.tv4.nordicplayer.player.StreamTypeHandler
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SsaiProvider

/** The ad jobs through the providers as AdsProviderFactory creates them, against a local ad server. */
@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The server's thread appends paths and the test thread reads them, so the dispatcher and
     * awaitRequest lock on this list.
     */
    private val requests = mutableListOf<String>()
    /**
     * Keys are path fragments such as "/fw" or "ptgt=a", and values are response bodies. Tests
     * fill it before any request is made.
     */
    private val responses = mutableMapOf<String, String>()
    /**
     * Lazy, so the URL is built on first use, which comes after init has started the server.
     */
    private val base by lazy { server.url("").toString().trimEnd('/') }
    /**
     * The Main dispatcher runs on Robolectric's main looper, so coroutines in this scope move only
     * while that looper is idled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                synchronized(requests) { requests += path }
                // Matching is by substring, in the map's insertion order, so a key also matches
                // any longer path or query that contains it.
                val body = responses.entries.firstOrNull { path.contains(it.key) }?.value
                // Everything unregistered, such as tracking URLs, gets an empty 204 and is known
                // only from the recorded path.
                return if (body != null) MockResponse().setBody(body) else MockResponse().setResponseCode(204)
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.shutdown()
    }

    /**
     * The default stream type handler has never seen a playback; the VelnoDex test passes one it
     * has updated.
     */
    private fun factory(player: FakeLocalPlayer, streamTypeHandler: StreamTypeHandler = StreamTypeHandler(scope, MutableStateFlow(false))) =
        AdsProviderFactory(player, player.playerInit, scope, streamTypeHandler, { mapOf() }, player.lifecycle, { OkHttpClient() }, application)

    private fun awaitMain(what: String, condition: () -> Boolean) {
        // Waits up to 500 rounds of 20 ms, about ten seconds. Each round idles the main looper
        // before checking, so main-thread work has a chance to finish the condition.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        // The message lists every recorded request to show how far the provider got.
        throw AssertionError("timed out waiting for $what; requests: $requests")
    }

    private fun awaitRequest(part: String) = awaitMain(part) { synchronized(requests) { requests.any { it.contains(part) } } }

    @Test
    fun freeWheelVmapFromTheAdServerBecomesAdBreaksWithTracking() {
        responses["/fw"] = vmap(base)
        val init = playerInit(freeWheelConfig("$base/fw"))
        val player = FakeLocalPlayer(init, playVideo())
        val factory = factory(player)
        // The factory's ads loader is set as the local ad insertion component, so preparing the
        // player makes the loader fetch and parse the VMAP. A fresh FrameLayout serves as the ad
        // view container.
        val exo = ExoPlayer.Builder(application)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(application)
                    .setLocalAdInsertionComponents(factory.adsLoaderProvider) { FrameLayout(application) },
            ).build()
        player.exo = exo
        val provider = factory.createAdsProvider(playVideo(), scope) as FreeWheelAdsProvider

        val started = runBlocking { provider.start(MediaItem.fromUri("http://127.0.0.1:1/content.mp4")) }!!
        assertEquals(StreamType.FreeWheelVod, started.streamType)
        exo.setMediaItem(started.mediaItem)
        exo.prepare()
        // Breaks appear only after prepare, once the loader has handled the VMAP on the main
        // looper.
        awaitMain("ad breaks") { provider.upcomingAdBreaks.value.isNotEmpty() }

        // The VMAP's "start" offset becomes 0 ms, and "00:05:00.000" becomes 300 000 ms.
        assertEquals(listOf(0L, 300_000L), provider.upcomingAdBreaks.value.map { it.startTime.value.inWholeMilliseconds })
        val vmapRequest = requests.first { it.startsWith("/fw") }
        // nw=42 and prof=prof come from the networkId and playerProfile in freeWheelConfig.
        assertTrue(vmapRequest, vmapRequest.contains("nw=42") && vmapRequest.contains("prof=prof") && vmapRequest.contains(";"))
        exo.release()
    }

    @Test
    fun vmapBreakTimesWithoutMillisecondsAndAdsWithoutSequenceAreRead() = runBlocking {
        // Strips the milliseconds from the midroll offset and removes the sequence attributes.
        // Parsing must still give 0 and 300 000 ms, with one ad per break.
        responses["/fw"] = vmap(base).replace("00:05:00.000", "00:05:00").replace(" sequence=\"1\"", "")
        val vmap = VmapServiceImpl(OkHttpClient()).loadVmap("$base/fw")
        assertEquals(listOf(0L, 300_000L), vmap.adBreaks.map { it.startTimeMs })
        assertEquals(listOf(1, 1), vmap.adBreaks.map { it.ads.size })
    }

    @Test
    fun freeWheelPauseAdIsASingleImageAdWithItsTracking() = runBlocking {
        // The pause-ad request is answered only if its URL contains "ptgt=a". The body is a VAST
        // ad whose single media file is a JPEG.
        responses["ptgt=a"] = vast(base, "image/jpeg", "$base/pause.jpg")
        val init = playerInit(freeWheelConfig("$base/fw"))
        val player = FakeLocalPlayer(init, playVideo())
        val provider = factory(player).createAdsProvider(playVideo(), scope)!!

        val pauseAd = provider.loadPauseAd()!!

        assertEquals("$base/pause.jpg", pauseAd.imageUri.toString())
        // The pause ad's id is taken from the VAST Ad element's id attribute.
        assertEquals("ad-1", pauseAd.id)
        provider.handlePauseAdEvent(PauseAdEvent(PauseAdEventType.Impression, pauseAd))
        // An impression event must fire the VAST Impression URL, seen as a recorded request.
        awaitRequest("/track/ad-1-impression")
    }

    @Test
    fun velnodexVodSessionGivesTheStitchedStreamAndItsBreaks() = runBlocking {
        responses["/session"] = velnodexVmap(base)
        // The access URL contains "/session", so the VelnoDex VMAP is served for it.
        val video = playVideo(accessUrl = "$base/session?x=1", ssaiProvider = SsaiProvider.VELNODEX)
        val player = FakeLocalPlayer(playerInit(), video)
        val streamTypeHandler = StreamTypeHandler(scope, MutableStateFlow(false))
        // The handler learns the playback and its options before the factory sees it.
        streamTypeHandler.updateFromPlayback(video.videoPlayback, video.playbackOptions)
        val provider = factory(player, streamTypeHandler).createAdsProvider(video, scope) as VelnoDexAdsProvider

        val started = provider.start(MediaItem.fromUri(video.videoPlayback.manifestUrl))!!

        assertEquals(StreamType.VelnodexVod, started.streamType)
        // The stitched URL joins the Stream extension's urlDomain, "cdn.test", with its urlSuffix,
        // "/vod/master.m3u8?yo.p.si=SID1", over http.
        assertEquals("http://cdn.test/vod/master.m3u8?yo.p.si=SID1", started.mediaItem.localConfiguration!!.uri.toString())
        // The single break starts at the VMAP's timeOffset of 00:01:00.000.
        assertEquals(listOf(60_000L), provider.upcomingAdBreaks.value.map { it.startTime.value.inWholeMilliseconds })
        // 20 s of ads at 60 s: raw 90 s is content 70 s, a raw position inside the break is content just before it
        assertEquals(70_000L, provider.getContentTimeFromRawTime(RawTime(90.seconds)).value.inWholeMilliseconds)
        // Raw 65 s falls inside the 60–80 s break, so it maps to 59 999 ms, one millisecond before
        // the break's content position.
        assertEquals(59_999L, provider.getContentTimeFromRawTime(RawTime(65.seconds)).value.inWholeMilliseconds)
        // Going the other way, content 70 s is 10 s past the break, so it becomes 60 + 20 + 10 =
        // 90 s raw.
        assertEquals(90_000L, provider.getRawTimeFromContentTime(ContentTime(70.seconds)).value.inWholeMilliseconds)
        provider.destroy()
    }

    private fun startPrism(): Pair<FakeLocalPlayer, PrismAdsProvider> {
        // The session's manifestUrl is the relative "manifest.mpd". Resolved against
        // "$base/prism/session", it becomes "$base/prism/manifest.mpd", as checked below.
        responses["/prism/session"] = prismSession(base)
        // With no FreeWheel metadata, the playback carries only the Prism SSAI provider for ads.
        val video = playVideo(accessUrl = "$base/prism/session", ssaiProvider = SsaiProvider.PRISM, withFreeWheel = false)
        val player = FakeLocalPlayer(playerInit(), video)
        val provider = factory(player).createAdsProvider(video, scope) as PrismAdsProvider
        val started = runBlocking { provider.start(MediaItem.fromUri(video.videoPlayback.manifestUrl)) }!!
        assertEquals(StreamType.PrismVod, started.streamType)
        assertEquals("$base/prism/manifest.mpd", started.mediaItem.localConfiguration!!.uri.toString())
        return player to provider
    }

    @Test
    fun prismVodSessionFollowsThePlayheadThroughItsAdsAndTracksThem() {
        val (player, provider) = startPrism()
        // Raw 7 s lies in ad2 (5–10 s) of the preroll. That gives creative index 1 and a position
        // of 7 − 5 = 2 s into the ad.
        player.rawExoplayerPosition.value = 7.seconds
        awaitMain("ongoing ad") { provider.adState.value is InternalAdState.OngoingAd }

        val ongoing = provider.adState.value as InternalAdState.OngoingAd
        assertEquals(AdsProviderName.PRISM, ongoing.ad.adBreak.adsProviderName)
        assertEquals(1, ongoing.ad.creativeIndex.value)
        assertEquals(2_000L, ongoing.adPositionMs)
        assertEquals(listOf(0L, 100_000L), provider.upcomingAdBreaks.value.map { it.startTime.value.inWholeMilliseconds })
        // By 7 s into the stream, the break-start, ad2 impression and ad2 first-quartile URLs are
        // all due; the quartile falls at 1.25 s of the 5-s ad.
        listOf("/t/break-start", "/t/ad2-impression", "/t/ad2-q1").forEach(::awaitRequest)

        // 20 s is past the preroll's end at 10 s, so the ad ends and its complete URL fires.
        player.rawExoplayerPosition.value = 20.seconds
        awaitMain("ad end") { provider.adState.value == InternalAdState.NoOngoingAd }
        awaitRequest("/t/ad2-complete")
        assertTrue(provider.playedAds.isNotEmpty())
    }

    @Test
    fun prismVodPositionsMapBetweenStreamAndContentAroundTheBreaks() {
        val (_, provider) = startPrism()
        // The position mapping is only checked after the provider has built its breaks.
        awaitMain("ad breaks") { provider.adBreaks.value.isNotEmpty() }
        fun content(rawS: Int) = provider.getContentTimeFromRawTime(RawTime(rawS.seconds)).value.inWholeSeconds
        fun raw(contentS: Int) = provider.getRawTimeFromContentTime(ContentTime(contentS.seconds)).value.inWholeSeconds
        assertEquals(40, content(50))   // after the 10 s preroll
        assertEquals(90, content(105))  // inside the 30 s midroll: its start
        assertEquals(100, content(140)) // after both breaks
        // Content 100 s is past the midroll's content position of 90 s, so the 10-s preroll and
        // 30-s midroll are both added: 100 + 40 = 140 s raw.
        assertEquals(50, raw(40))
        assertEquals(140, raw(100))
    }

    @Test
    fun factoryPicksTheProviderFromTheSsaiProviderAndOptions() {
        val player = FakeLocalPlayer(playerInit(freeWheelConfig("$base/fw")))
        val factory = factory(player)
        val noSsai = playVideo(accessUrl = "$base/x", ssaiProvider = SsaiProvider.VELNODEX)
            .let { it.copy(playbackOptions = it.playbackOptions.copy(enableSsai = false)) }
        assertNull(factory.createAdsProvider(noSsai, scope))
        // Without ads metadata, the factory also returns no provider.
        val noMetadata = playVideo().let { it.copy(videoPlayback = it.videoPlayback.copy(adsMetadata = null)) }
        assertNull(factory.createAdsProvider(noMetadata, scope))
        // With no SSAI provider and FreeWheel configured, the factory picks FreeWheel; an SSAI
        // provider of PRISM picks Prism.
        assertTrue(factory.createAdsProvider(playVideo(), scope) is FreeWheelAdsProvider)
        assertTrue(factory.createAdsProvider(playVideo(ssaiProvider = SsaiProvider.PRISM), scope) is PrismAdsProvider)
    }
}

/**
 * Builds one inline VAST 4.2 ad with id "ad-1" and an impression and first-quartile tracking URL
 * under $base/track. Its 10-s linear creative has one media file of the given MIME type and URL.
 */
private fun vast(base: String, mime: String, mediaUrl: String) =
    """<VAST version="4.2"><Ad id="ad-1" sequence="1"><InLine><AdTitle>Ad one</AdTitle>
    <Impression>$base/track/ad-1-impression</Impression>
    <Creatives><Creative AdID="c-1"><UniversalAdId>u-1</UniversalAdId><Linear><Duration>00:00:10</Duration>
    <TrackingEvents><Tracking event="firstQuartile">$base/track/ad-1-q1</Tracking></TrackingEvents>
    <VideoClicks><ClickThrough>$base/landing</ClickThrough></VideoClicks>
    <MediaFiles><MediaFile type="$mime" bitrate="800" width="640" height="360">$mediaUrl</MediaFile></MediaFiles>
    </Linear></Creative></Creatives></InLine></Ad></VAST>"""

/**
 * Builds two linear breaks, a "start" preroll and a 5-min midroll, that embed the same VAST ad.
 * Each break has a breakStart tracking URL named after its break id.
 */
private fun vmap(base: String) = """<vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" version="1.0">""" +
    listOf("start" to "pre", "00:05:00.000" to "mid").joinToString("") { (offset, id) ->
        """<vmap:AdBreak timeOffset="$offset" breakType="linear" breakId="$id"><vmap:AdSource><vmap:VASTAdData>""" +
            vast(base, "video/mp4", "$base/ad.mp4") +
            """</vmap:VASTAdData></vmap:AdSource><vmap:TrackingEvents>
            <vmap:Tracking event="breakStart">$base/track/$id-break</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>"""
    } + "</vmap:VMAP>"

/**
 * Describes a stitched stream whose Stream extension gives the CDN domain, the URL suffix and a
 * 10-min duration. It has one 20-s midroll at 1 min, and its ad has an impression URL under
 * $base/b.
 */
private fun velnodexVmap(base: String) =
    """<vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" xmlns:velnodex="urn:x" version="1.0">
    <vmap:Extensions><vmap:Extension type="x"><velnodex:Stream urlDomain="cdn.test" urlSuffix="/vod/master.m3u8?yo.p.si=SID1" duration="00:10:00.000"/></vmap:Extension></vmap:Extensions>
    <vmap:AdBreak breakType="linear" breakId="mid" timeOffset="00:01:00.000"><vmap:AdSource><vmap:VASTAdData><VAST version="4.2">
    <Ad id="ad-mid_YO_media-mid" sequence="1"><InLine><AdSystem>x</AdSystem><AdTitle>Mid</AdTitle><Impression>$base/b/imp</Impression>
    <Creatives><Creative id="c-mid" adId="A-mid"><Linear><Duration>00:00:20.000</Duration><TrackingEvents></TrackingEvents>
    <MediaFiles><MediaFile>$base/ad.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>
    <vmap:Extensions><vmap:Extension type="x"><velnodex:AdBreak duration="00:00:20.000"/></vmap:Extension></vmap:Extensions></vmap:AdBreak></vmap:VMAP>"""

/**
 * Times are in seconds. ad() gives an ad its impression URL and first-quartile and complete
 * tracking URLs under $base/t, each named after the ad id.
 */
private fun prismSession(base: String): String {
    fun ad(id: String, start: Int, end: Int) = """{"adStart": $start, "adEnd": $end, "adType": "default", "title": "$id",
        "impressions": [{"url": "$base/t/$id-impression"}], "clickThrough": null, "clickTracking": null,
        "trackingEvents": [{"event": "firstQuartile", "url": "$base/t/$id-q1"}, {"event": "complete", "url": "$base/t/$id-complete"}]}"""
    // Builds a 0–10 s preroll, split into ad1 (0–5) and ad2 (5–10) and carrying a break-start URL,
    // and a 100–130 s midroll holding only ad3. The tracking URL and polling interval are null.
    return """{"manifestUrl": "manifest.mpd", "sessionExpire": "2030-01-01T00:00:00Z", "trackingUrl": null, "pollingInterval": null,
        "trackingData": [
        {"breakStart": 0, "breakEnd": 10, "trackingEvents": [{"event": "breakStart", "url": "$base/t/break-start"}],
         "ads": [${ad("ad1", 0, 5)}, ${ad("ad2", 5, 10)}]},
        {"breakStart": 100, "breakEnd": 130, "trackingEvents": [], "ads": [${ad("ad3", 100, 130)}]}]}"""
}
