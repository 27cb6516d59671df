package se.tv4.nordicplayer.analytics

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import se.tv4.nordicplayer.ads.velnodex.VelnodexInitException
import se.tv4.nordicplayer.analytics.npaw.PlayerErrorState
import se.tv4.nordicplayer.analytics.npaw.toNpawCustomError
import se.tv4.nordicplayer.analytics.kantar.KantarApiImpl
import se.tv4.nordicplayer.analytics.kilkaya.KilkayaApiImpl
import se.tv4.nordicplayer.analytics.kilkaya.KilkayaEventType
import se.tv4.nordicplayer.analytics.kilkaya.KilkayaPlatform
import se.tv4.nordicplayer.analytics.nordicvideotracking.NordicVideoTrackingApiImpl
import se.tv4.nordicplayer.analytics.nordicvideotracking.NordicVideoTrackingData
import se.tv4.nordicplayer.analytics.nordicvideotracking.NordicVideoTrackingEventType
import se.tv4.nordicplayer.analytics.nordicvideotracking.NordicVideoTrackingVideoPlatform
import se.tv4.nordicplayer.analytics.nordicvideotracking.shouldSkipEvent
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.tracking.KilkayaTrackingConfig
import se.tv4.nordicplayer.video.tracking.KantarTrackingMetadata
import se.tv4.nordicplayer.video.tracking.KilkayaTrackingMetadata
import org.robolectric.RuntimeEnvironment
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val server = MockWebServer().apply { start() }
    private val playerConfig = PlayerConfig(
        appName = "test",
        appVersion = "1.0",
        playbackApiConfig = PlaybackApiConfig(server.url("/").toString(), "tv4play", "model", "dash,hls", "widevine"),
    )
    private val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv")

    @After
    fun tearDown() = server.shutdown()

    private fun trackingData(eventType: NordicVideoTrackingEventType) = NordicVideoTrackingData(
        sequenceNumber = 1, sessionId = "s1", deviceId = "d1", videoPlatform = NordicVideoTrackingVideoPlatform.MOBILE,
        playerId = "p", videoId = "v1", serviceName = "fotbollskanalen", videoLength = 90_000, currentPosition = 1_000,
        live = false, ads = false, eventType = eventType, entityType = "clip",
    )

    @Test
    fun nordicVideoTrackingPostsEventsToTheCollector() = runBlocking {
        val api = NordicVideoTrackingApiImpl(
            server.url("/events").toString(), server.url("/anonymous/event").toString(), "fbk", playerConfig, clientConfig,
        )
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(401))

        api.sendAnonymousUpdate(trackingData(NordicVideoTrackingEventType.SESSION_START))
        api.sendUpdate(trackingData(NordicVideoTrackingEventType.PROGRESS), "token")

        val anonymous = server.takeRequest()
        assertEquals("/anonymous/event", anonymous.path)
        assertEquals("fbk", anonymous.getHeader("client"))
        assertNull(anonymous.getHeader("Authorization"))
        val body = JSONObject(anonymous.body.readUtf8())
        assertEquals("SESSION_START", body.getString("eventType"))
        assertEquals("v1", body.getString("videoId"))
        val authenticated = server.takeRequest()
        assertEquals("/events", authenticated.path)
        assertEquals("Bearer token", authenticated.getHeader("Authorization"))
        try {
            api.sendUpdate(trackingData(NordicVideoTrackingEventType.SESSION_END), "expired")
            fail("a refused token must ask for a refresh")
        } catch (e: UnauthorizedException) {
        }
    }

    @Test
    fun nordicVideoTrackingSkipsOnlyProgressDuringAds() {
        assertTrue(NordicVideoTrackingEventType.PROGRESS.shouldSkipEvent(isPlayingAd = true))
        assertFalse(NordicVideoTrackingEventType.PROGRESS.shouldSkipEvent(isPlayingAd = false))
        assertFalse(NordicVideoTrackingEventType.SESSION_END.shouldSkipEvent(isPlayingAd = true))
    }

    @Test
    fun npawErrorCodesNameTheFailingPartAndThePlayerState() {
        val states = listOf(PlayerErrorState.CONTENT, PlayerErrorState.BACKGROUND)
        val playApi = toNpawCustomError(PlayApiException(ErrorCategory.STREAM_LIMIT, SocketTimeoutException()), states)
        assertEquals("playback-api:timeout", playApi.code)
        assertEquals("content:background:stream_limit", playApi.message)
        assertTrue(playApi.isFatal)

        val velnodex = toNpawCustomError(Exception(VelnodexInitException(-2, null)), states)
        assertEquals("velnodex:ConnectionTimeout", velnodex.code)
        assertFalse(velnodex.isFatal)

        val segment = HttpDataSource.InvalidResponseCodeException(
            404, null, null, emptyMap(), DataSpec(android.net.Uri.parse("http://cdn.test/seg1.ts")), ByteArray(0),
        )
        val playback = PlaybackException("io", segment, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        assertEquals("network:segment:404", toNpawCustomError(playback, emptyList()).code)

        val manifest = PlaybackException("parse", null, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)
        assertEquals("media:manifest:ERROR_CODE_PARSING_MANIFEST_MALFORMED", toNpawCustomError(manifest, emptyList()).code)
    }

    @Test
    fun panelsReportTheDeviceIdAndKilkayaTheView() = runBlocking {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val context = RuntimeEnvironment.getApplication()
        KantarApiImpl(KantarTrackingMetadata(server.url("/kantar/").toString()), context, playerConfig, clientConfig)
            .sendDeviceId("d1")
        assertEquals("d1", server.takeRequest().requestUrl!!.queryParameter("device_id"))

        val kilkaya = KilkayaApiImpl(
            KilkayaTrackingConfig("app1", server.url("/kilkaya").toString()),
            KilkayaTrackingMetadata("Match", "https://fbk.test/v1", "clip", "sport", "https://fbk.test/t.jpg"),
            90, KilkayaPlatform.MOBILE, context, playerConfig, clientConfig,
        )
        kilkaya.sendEvent(KilkayaEventType.STOP, viewTimeMs = 42_000)
        val view = server.takeRequest().requestUrl!!
        assertEquals("/kilkaya", view.encodedPath)
        assertEquals("stop", view.queryParameter("event"))
        assertEquals("42", view.queryParameter("viewTime"))
        assertEquals("90", view.queryParameter("length"))
        assertEquals("app1", view.queryParameter("appId"))
    }
}
