/*
 * Drives VideoServiceImpl.load against a MockWebServer acting as the playback API. Each test
 * queues canned responses in order, and the load helper runs the suspend call with an asset ID, a
 * token and a consent lambda. The test then reads back the recorded requests and either the
 * returned playback or the thrown PlayApiException. Together the tests pin down the query
 * parameters and header of a play request, and how the JSON maps to manifest, licence, ad breaks,
 * credits and markers. They also cover the retry when a forced protocol's manifest is missing, and
 * how error codes and HTTP statuses become error categories.
 */
package se.tv4.nordicplayer.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import se.tv4.nordicplayer.video.ErrorType
import se.tv4.nordicplayer.video.SkippableMarkerType
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.VideoLoadException

@RunWith(RobolectricTestRunner::class)
class VideoServiceTest {
    private val server = MockWebServer().apply { start() }

    /**
     * The API base URL points at the local server; the fourth argument, "dash,hls", is the
     * protocol list sent when no protocol is forced, as the retry test shows.
     */
    private val service = VideoServiceImpl(
        PlayerConfig(
            appName = "test",
            appVersion = "1.0",
            playbackApiConfig = PlaybackApiConfig(server.url("/").toString(), "tv4play", "model", "dash,hls", "widevine"),
        ),
        ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv"),
        PlaybackApiDevice.ANDROID,
        CoroutineScope(Dispatchers.IO),
    )

    @After
    fun tearDown() = server.shutdown()

    /**
     * Responses are served in queue order, so a test that needs a retry passes both. runBlocking
     * lets plain JUnit tests call the suspend load, and the lambda supplies the string sent as
     * gdpr_consent.
     */
    private fun load(vararg responses: MockResponse, protocol: String? = null) = runBlocking {
        responses.forEach(server::enqueue)
        service.load("asset1", "token", protocol) { "consent" }
    }

    /**
     * JUnit's fail returns Unit to Kotlin, so the explicit throw gives that branch the type
     * Nothing and the whole expression the type PlayApiException. The AssertionError from fail is
     * not caught, since only PlayApiException is.
     */
    private fun loadError(body: String, code: Int = 400): PlayApiException = try {
        load(MockResponse().setResponseCode(code).setBody(body))
        fail("no error")
        throw AssertionError()
    } catch (e: PlayApiException) {
        e
    }

    @Test
    fun loadsVodAssetFromPlayApi() {
        val playback = load(MockResponse().setBody(PLAY_RESPONSE))

        val request = server.takeRequest()
        assertEquals("/play/asset1", request.requestUrl!!.encodedPath)
        assertEquals("tv4play", request.requestUrl!!.queryParameter("service"))
        assertEquals("android", request.requestUrl!!.queryParameter("device"))
        assertEquals("consent", request.requestUrl!!.queryParameter("gdpr_consent"))
        assertEquals("Bearer token", request.getHeader("authorization"))

        assertEquals("https://cdn.test/manifest.mpd", playback.manifestUrl)
        assertEquals(StreamProtocolType.DASH, playback.streamType)
        assertEquals("Match", playback.video.title)
        assertEquals("https://licence.test", playback.castlabsLicense!!.url)
        // Per PLAY_RESPONSE, category 6 at 600 s becomes the only ad break, category 8 at 3000 s
        // the end-credits position, and category 84 the intro marker.
        assertEquals(listOf(600L), playback.adBreaks.map { it.startTime.value.inWholeSeconds })
        assertEquals(3000L, playback.endCreditsPosition!!.value.inWholeSeconds)
        assertEquals(listOf(SkippableMarkerType.Intro), playback.skippableMarkers.map { it.type })
        // With "isStitched":false in the playback item, no SSAI provider is expected.
        assertNull(playback.ssaiProvider)
    }

    @Test
    fun missingDashManifestIsRetriedWithoutTheProtocol() {
        // The first request forces dash and gets a 404, so the service must ask a second time and
        // use the second queued response.
        val playback = load(MockResponse().setResponseCode(404), MockResponse().setBody(PLAY_RESPONSE), protocol = "dash")

        assertEquals("dash", server.takeRequest().requestUrl!!.queryParameter("protocol"))
        // The retry drops the forced protocol and sends the configured list instead.
        assertEquals("dash,hls", server.takeRequest().requestUrl!!.queryParameter("protocol"))
        assertEquals("https://cdn.test/manifest.mpd", playback.manifestUrl)
    }

    @Test
    fun playApiErrorCodesMapToCategories() {
        assertEquals(ErrorCategory.INVALID_GEO_LOCATION, loadError("""{"errorCode":"ASSET_PLAYBACK_INVALID_GEO_LOCATION"}""").category)
        // The lowercase code maps the same as an uppercase one would, so matching ignores case.
        assertEquals(ErrorCategory.PROXY_BLOCKED, loadError("""{"errorCode":"asset_playback_proxy_blocked"}""").category)
        // For an unknown code the countdown decides: 60 seconds left means STREAM_NOT_STARTED,
        // while 0 falls through to FATAL_ERROR.
        assertEquals(ErrorCategory.STREAM_NOT_STARTED, loadError("""{"errorCode":"X","details":{"countdown":60}}""").category)
        assertEquals(ErrorCategory.FATAL_ERROR, loadError("""{"errorCode":"X","details":{"countdown":0}}""").category)

        val limit = loadError(
            """{"errorCode":"STREAM_LIMIT_REACHED","details":{"title":"Match","active_streams":
              [{"os":"android 14","platform":"bigscreen","title":"Game","city":"Umeå"},{"os":"windows","platform":"computer"}]}}""",
        )
        assertEquals(ErrorCategory.STREAM_LIMIT, limit.category)
        // The PlayApiException wraps a VideoLoadException whose details list each active stream.
        // The os "android 14" on "bigscreen" is named "Android TV", "windows" on "computer"
        // becomes "PC", and the city becomes the location name.
        val details = (limit.cause as VideoLoadException).details
        assertEquals(ErrorType.STREAM_LIMIT_REACHED, details.errorType)
        assertEquals(listOf("Android TV", "PC"), details.streamingLocations.map { it.deviceName })
        assertEquals("Umeå", details.streamingLocations[0].locationName)
        // playUrl carries the URL of the failed play call.
        assertTrue(details.playUrl!!.contains("/play/asset1"))
    }

    @Test
    fun authErrorsBecomeUnauthorized() {
        val byCode = loadError("""{"errorCode":"SESSION_NOT_AUTHENTICATED","message":"log in"}""")
        // An auth error code gives INTEGRATION_ERROR, with an UnauthorizedException cause that
        // carries the API's message.
        assertEquals(ErrorCategory.INTEGRATION_ERROR, byCode.category)
        assertEquals("log in", (byCode.cause as UnauthorizedException).details!!.message)

        // A 401 counts as unauthorized whether its body is non-JSON text or empty, while a
        // non-JSON 502 ends as FATAL_ERROR.
        val byStatus = loadError("Unauthorized", code = 401)
        assertTrue(byStatus.cause is UnauthorizedException)
        assertTrue(loadError("", code = 401).cause is UnauthorizedException)
        assertEquals(ErrorCategory.FATAL_ERROR, loadError("Bad gateway", code = 502).category)
    }

    private companion object {
        /**
         * A minimal play response with three items of categories 6, 8 and 84, VOD metadata of 3100
         * s, an unstitched dash manifest and a castlabs licence. loadsVodAssetFromPlayApi reads
         * these back field by field.
         */
        val PLAY_RESPONSE = """
            {"id":"asset1","sessionId":"s1","bumpers":{"start":"a","end":"b"},
             "items":[{"categoryId":6,"timeBegin":600,"timeEnd":630},{"categoryId":8,"timeBegin":3000,"timeEnd":3100},
                      {"categoryId":84,"timeBegin":10,"timeEnd":40}],
             "metadata":{"title":"Match","duration":3100,"isLive":false,"isClip":false,"type":"episode"},
             "playbackItem":{"manifestUrl":"https://cdn.test/manifest.mpd","type":"dash","isStitched":false,
               "license":{"castlabsServer":"https://licence.test","castlabsToken":"t"}}}
        """.trimIndent()
    }
}
