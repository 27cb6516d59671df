/*
 * Exercises the analytics layer under Robolectric against one MockWebServer per test instance: the
 * Nordic Video Tracking API and provider, the factory that picks providers by player mode, the
 * NPAW provider through a recording NpawApi, error-code mapping, the Kantar and Kilkaya senders
 * and NPAW's data-source factory. Each test queues responses with enqueue or a dispatcher, runs
 * the code, then reads the recorded requests back in arrival order. Provider work is scheduled on
 * Dispatchers.Main, so tests idle Robolectric's main looper before checking requests or recorded
 * events. tearDown shuts the server down after each test.
 */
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
import se.tv4.nordicplayer.analytics.npaw.NpawAdapter
import se.tv4.nordicplayer.analytics.npaw.NpawApi
import se.tv4.nordicplayer.analytics.npaw.NpawApiImpl
import se.tv4.nordicplayer.analytics.npaw.NpawCustomEvent
import se.tv4.nordicplayer.analytics.npaw.NpawCustomEventName
import se.tv4.nordicplayer.analytics.npaw.PlayerErrorState
import com.npaw.analytics.video.VideoOptions
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.balancer.BalancerOptions
import com.npaw.core.options.AnalyticsOptions
import android.app.Application
import android.content.Context
import okhttp3.OkHttpClient
import se.tv4.nordicplayer.config.tracking.NpawTrackingConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.EndCreditsState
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
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import se.tv4.nordicplayer.analytics.nordicvideotracking.NordicVideoTrackingAnalyticsProvider
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.PlayerMode
import se.tv4.nordicplayer.config.tracking.NordicVideoTrackingConfig
import se.tv4.nordicplayer.config.tracking.TrackingConfig
import se.tv4.nordicplayer.player.StreamTypeHandler
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.tracking.NordicVideoTrackingMetadata
import se.tv4.nordicplayer.video.tracking.VideoTrackingMetadata
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlayApiException
import se.tv4.nordicplayer.state.UnauthorizedException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Started at construction so its URL can feed the configs below; JUnit builds a fresh instance
     * per test, so each test gets its own server and its own request queue.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * Its Play API base URL is the server root; factory() reuses it through copy, adding the
     * tracking config a test chooses.
     */
    private val playerConfig = PlayerConfig(
        appName = "test",
        appVersion = "1.0",
        playbackApiConfig = PlaybackApiConfig(server.url("/").toString(), "tv4play", "model", "dash,hls", "widevine"),
    )
    /**
     * factory() copies this with the player mode under test; the other positional values are
     * passed as they stand.
     */
    private val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv")

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds one payload that differs only in event type; videoId v1 is what the first test reads
     * back from the JSON body.
     */
    private fun trackingData(eventType: NordicVideoTrackingEventType) = NordicVideoTrackingData(
        sequenceNumber = 1, sessionId = "s1", deviceId = "d1", videoPlatform = NordicVideoTrackingVideoPlatform.MOBILE,
        playerId = "p", videoId = "v1", serviceName = "fotbollskanalen", videoLength = 90_000, currentPosition = 1_000,
        live = false, ads = false, eventType = eventType, entityType = "clip",
    )

    @Test
    fun nordicVideoTrackingPostsEventsToTheCollector() = runBlocking {
        // The two URLs are the authenticated and anonymous endpoints, in that order, as the
        // asserted paths show; fbk comes back as the client header.
        val api = NordicVideoTrackingApiImpl(
            server.url("/events").toString(), server.url("/anonymous/event").toString(), "fbk", playerConfig, clientConfig,
        )
        // Responses are served in queue order: the anonymous start and the authenticated progress
        // get 200, and the third call, with the expired token, gets 401.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(401))

        // Called one after the other inside runBlocking, so the server records them in this order
        // and takeRequest reads them back the same way.
        api.sendAnonymousUpdate(trackingData(NordicVideoTrackingEventType.SESSION_START))
        api.sendUpdate(trackingData(NordicVideoTrackingEventType.PROGRESS), "token")

        val anonymous = server.takeRequest()
        assertEquals("/anonymous/event", anonymous.path)
        assertEquals("fbk", anonymous.getHeader("client"))
        assertNull(anonymous.getHeader("Authorization"))
        // The body is parsed as JSON, so field names and values are checked, not the layout of the
        // text.
        val body = JSONObject(anonymous.body.readUtf8())
        assertEquals("SESSION_START", body.getString("eventType"))
        assertEquals("v1", body.getString("videoId"))
        val authenticated = server.takeRequest()
        assertEquals("/events", authenticated.path)
        assertEquals("Bearer token", authenticated.getHeader("Authorization"))
        // A 401 from the collector has to surface as UnauthorizedException; any other outcome,
        // including a normal return, reaches fail and ends the test.
        try {
            api.sendUpdate(trackingData(NordicVideoTrackingEventType.SESSION_END), "expired")
            fail("a refused token must ask for a refresh")
        } catch (e: UnauthorizedException) {
        }
    }

    /**
     * Builds an AnalyticsProviderFactory around a TestPlayer and returns both, because the
     * player's MutableStateFlows are the test's controls. By default only Nordic Video Tracking is
     * configured and the real NpawApiImpl is used.
     */
    private fun factory(
        playerMode: PlayerMode,
        trackingConfig: TrackingConfig = TrackingConfig(nordicVideoTrackingConfig = NordicVideoTrackingConfig("fbk", false)),
        npawApi: NpawApi = NpawApiImpl(),
    ): Pair<AnalyticsProviderFactory, TestPlayer> {
        // Every token call returns an empty string; updateAccessToken fetches nothing.
        val auth = object : ClientAuthentication {
            override val currentAccessToken = ""
            override val refreshToken = ""
            override suspend fun updateAccessToken() = ""
        }
        // The player mode chosen by the test goes into the client config; the tests below get
        // different provider lists for NORMAL and PREVIEW from it. The two lambdas are passed as
        // they stand.
        val playerInit = PlayerInit(
            playerConfig.copy(trackingConfig = trackingConfig),
            clientConfig.copy(playerMode = playerMode), auth, { "" }, { false },
        )
        // createUnsafe skips the main-thread check; the owner's lifecycle getter throws, so any
        // use of it fails the test, and RESUMED is set at once so observers see an active
        // lifecycle from the start.
        val lifecycle = LifecycleRegistry.createUnsafe(object : LifecycleOwner {
            override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
        }).apply { currentState = Lifecycle.State.RESUMED }
        val player = TestPlayer(playerInit, lifecycle)
        val app = RuntimeEnvironment.getApplication()
        // Its scope runs on Main, which Robolectric advances only when the main looper is idled.
        val streamTypeHandler = StreamTypeHandler(CoroutineScope(Dispatchers.Main), MutableStateFlow(false))
        return AnalyticsProviderFactory(player, playerInit, app, app, npawApi, streamTypeHandler,
            MutableStateFlow("d1")) to player
    }

    /**
     * One DASH clip whose tracking metadata sends Nordic Video Tracking events to this server's
     * /events and /anonymous/event paths; the remaining positional values are passed as they
     * stand.
     */
    private val playVideo = PlayVideo(
        VideoPlayback(
            sessionId = "s1", video = Video("v1", "Match", null, 90.0), streamType = StreamProtocolType.DASH,
            manifestUrl = "https://cdn.test/manifest.mpd", adBreaks = emptyList(), endCreditsPosition = null,
            videoTrackingMetadata = VideoTrackingMetadata(
                nordicVideoTrackingMetadata = NordicVideoTrackingMetadata(
                    "s1", server.url("/events").toString(), server.url("/anonymous/event").toString(), 60_000, "fbk", false, "v1", "clip",
                ),
            ),
        ),
        PlaybackOptions(),
    )

    /**
     * Runs everything queued on the main looper so providers send their pending requests, then
     * waits up to 10 seconds for the next one; an empty wait fails the test instead of hanging.
     * Requests come back in arrival order, so callers consume them in the order events fire.
     */
    private fun nextEvent(): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        val request = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no tracking event")
        return JSONObject(request.body.readUtf8())
    }

    @Test
    fun factoryCreatesNordicVideoTrackingThatReportsTheSession() {
        // Two 200 answers: one for the session start, one for the session end.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val (factory, player) = factory(PlayerMode.NORMAL)
        val scope = CoroutineScope(Dispatchers.Main)
        val lifecycle = player.lifecycle
        // With only Nordic Video Tracking configured in NORMAL mode, exactly one provider of that
        // class is expected.
        val providers = factory.createAnalyticsProviders(playVideo, lifecycle, scope, ErrorFiltering())
        assertEquals(listOf(NordicVideoTrackingAnalyticsProvider::class), providers.map { it::class })

        // The start event reads these values, so they are set before the state turns PLAYING; they
        // arrive in milliseconds: 90 s becomes videoLength 90000 and 1 s becomes currentPosition
        // 1000.
        player.contentDuration.value = ContentTime(90.seconds)
        player.playbackPosition.value = ContentTime(1.seconds)
        player.playbackState.value = PlaybackState.PLAYING
        val start = nextEvent()
        assertEquals("SESSION_START", start.getString("eventType"))
        assertEquals(1000, start.getLong("currentPosition"))
        assertEquals(90_000, start.getLong("videoLength"))

        // The end event takes its position from timeSpent, not from the player: 5 seconds becomes
        // currentPosition 5000 while the player still says 1 second.
        providers.single().destroy(isRestart = false, timeSpent = ContentTime(5.seconds), totalDuration = ContentTime(90.seconds))
        val end = nextEvent()
        assertEquals("SESSION_END", end.getString("eventType"))
        assertEquals(5000, end.getLong("currentPosition"))

        // A fresh factory in PREVIEW mode with the same tracking config yields no providers at
        // all.
        assertTrue(factory(PlayerMode.PREVIEW).first.createAnalyticsProviders(playVideo, lifecycle, scope, ErrorFiltering()).isEmpty())
    }

    /** The NPAW SDK as the provider sees it: the options it is handed and the events its adapter gets. */
    private class RecordingNpawApi : NpawApi {
        /**
         * Starts empty; updateAnalyticsOptions applies each update to this same instance, so the
         * test reads back what the provider set.
         */
        val analyticsOptions = AnalyticsOptions()
        /**
         * Custom event names in the order the adapter received them.
         */
        val events = mutableListOf<NpawCustomEventName>()
        /**
         * Options from the latest createAdapters call; null until the provider creates its
         * adapter.
         */
        var videoOptions: VideoOptions? = null
        /**
         * A test writes here to play the part of an error the SDK is currently reporting.
         */
        override val ongoingErrorMessage = MutableStateFlow<String?>(null)
        /**
         * Returns an adapter that records only custom event names and keeps the VideoOptions it
         * was given, so the test can inspect what the provider later writes into them.
         */
        override fun createAdapters(
            context: Context, player: LocalPlayer, videoOptions: VideoOptions, trackingConfig: NpawTrackingConfig,
            errorFiltering: ErrorFiltering, adsAdapter: AdAdapter<*>?,
        ): NpawAdapter = object : NpawAdapter {
            override fun onRecoverableError(playbackException: se.tv4.nordicplayer.state.PlaybackException) = Unit
            override fun onFatalError(playbackException: se.tv4.nordicplayer.state.PlaybackException, noVideoStreamAvailable: Boolean) = Unit
            override fun onCustomEvent(event: NpawCustomEvent) { events += event.eventName }
            override fun destroy() = Unit
        }.also { this.videoOptions = videoOptions }
        /**
         * Applies the lambda straight to analyticsOptions instead of to an SDK.
         */
        override fun updateAnalyticsOptions(update: AnalyticsOptions.() -> Unit) = analyticsOptions.update()
        override fun updateLoadBalancerOptions(update: BalancerOptions.() -> Unit) = Unit
        /**
         * Initialization, the data-source factory, offline events and teardown do nothing here;
         * getDataSourceFactory returns null.
         */
        override fun initialize(
            application: Application, npawTrackingConfig: NpawTrackingConfig, isOffline: Boolean,
            playerConfig: PlayerConfig, clientConfig: ClientConfig,
        ) = Unit
        override fun getDataSourceFactory(
            application: Application, npawTrackingConfig: NpawTrackingConfig, isOffline: Boolean, okHttpClient: OkHttpClient,
            playerConfig: PlayerConfig, clientConfig: ClientConfig,
        ) = null
        override fun sendOfflineEvents() = Unit
        override fun destroy() = Unit
    }

    @Test
    fun factoryCreatesOnlyNpawInPreviewAndItFollowsUserErrorsAndEvents() {
        val npaw = RecordingNpawApi()
        val tracking = TrackingConfig(
            npawTrackingConfig = NpawTrackingConfig("fbk", "p1", "tv4", "fotbollskanalen", "tx"),
            nordicVideoTrackingConfig = NordicVideoTrackingConfig("fbk", false),
        )
        // PREVIEW with both NPAW and Nordic Video Tracking configured: single() asserts that the
        // factory keeps just one provider.
        val (factory, player) = factory(PlayerMode.PREVIEW, tracking, npaw)
        val provider = factory.createAnalyticsProviders(playVideo, player.lifecycle, CoroutineScope(Dispatchers.Main), ErrorFiltering())
            .single()
        // Lets the provider's work on Main run, so the analytics options and the adapter exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("-1", npaw.analyticsOptions.username) // no user id
        // tx, the fifth NpawTrackingConfig argument, reaches the video options as the content
        // transaction code.
        assertEquals("tx", npaw.videoOptions!!.contentTransactionCode)

        // The assertion below expects this ongoing error copied into contentMetadata under
        // errorMessage.
        npaw.ongoingErrorMessage.value = "boom"
        // The state goes through NOT_STARTED and then STARTED, idling after each so both values
        // are seen separately; only END_CREDITS_STARTED is expected among the recorded events.
        player.endCreditsState.value = EndCreditsState.END_CREDITS_NOT_STARTED
        shadowOf(Looper.getMainLooper()).idle()
        player.endCreditsState.value = EndCreditsState.END_CREDITS_STARTED
        shadowOf(Looper.getMainLooper()).idle()
        // No idle follows, yet PIP_START is expected in the list, so this event is forwarded
        // within the call, after END_CREDITS_STARTED.
        provider.handleCustomEvent(CustomAnalyticsEvent.PipStart)
        assertEquals("boom", npaw.videoOptions!!.contentMetadata!!["errorMessage"])
        assertEquals(listOf(NpawCustomEventName.END_CREDITS_STARTED, NpawCustomEventName.PIP_START), npaw.events)
    }

    @Test
    fun nordicVideoTrackingSkipsOnlyProgressDuringAds() {
        assertTrue(NordicVideoTrackingEventType.PROGRESS.shouldSkipEvent(isPlayingAd = true))
        assertFalse(NordicVideoTrackingEventType.PROGRESS.shouldSkipEvent(isPlayingAd = false))
        assertFalse(NordicVideoTrackingEventType.SESSION_END.shouldSkipEvent(isPlayingAd = true))
    }

    @Test
    fun npawErrorCodesNameTheFailingPartAndThePlayerState() {
        // The player states form the message prefix in list order: CONTENT, BACKGROUND with
        // category STREAM_LIMIT gives content:background:stream_limit.
        val states = listOf(PlayerErrorState.CONTENT, PlayerErrorState.BACKGROUND)
        // A Play API failure caused by a socket timeout is coded playback-api:timeout and is
        // fatal.
        val playApi = toNpawCustomError(PlayApiException(ErrorCategory.STREAM_LIMIT, SocketTimeoutException()), states)
        assertEquals("playback-api:timeout", playApi.code)
        assertEquals("content:background:stream_limit", playApi.message)
        assertTrue(playApi.isFatal)

        // The Velnodex init exception sits one level down, as the cause of a plain Exception; the
        // code it carries is expected by name in velnodex:ConnectionTimeout, and the failure is
        // not fatal.
        val velnodex = toNpawCustomError(Exception(VelnodexInitException(-2, null)), states)
        assertEquals("velnodex:ConnectionTimeout", velnodex.code)
        assertFalse(velnodex.isFatal)

        // A 404 while fetching a segment URL; the expected code joins network, segment and the
        // HTTP status.
        val segment = HttpDataSource.InvalidResponseCodeException(
            404, null, null, emptyMap(), DataSpec(android.net.Uri.parse("http://cdn.test/seg1.ts")), ByteArray(0),
        )
        val playback = PlaybackException("io", segment, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        assertEquals("network:segment:404", toNpawCustomError(playback, emptyList()).code)

        // With no cause attached, a manifest parse error is coded by its Media3 error-code
        // constant name.
        val manifest = PlaybackException("parse", null, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)
        assertEquals("media:manifest:ERROR_CODE_PARSING_MANIFEST_MALFORMED", toNpawCustomError(manifest, emptyList()).code)
    }

    @Test
    fun panelsReportTheDeviceIdAndKilkayaTheView() = runBlocking {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val context = RuntimeEnvironment.getApplication()
        // Although the metadata URL ends in /kantar/collect, the request is expected at the root
        // path, carrying the device id as the device_id query parameter.
        KantarApiImpl(KantarTrackingMetadata(server.url("/kantar/collect").toString()), context, playerConfig, clientConfig)
            .sendDeviceId("d1")
        val panel = server.takeRequest().requestUrl!!
        assertEquals("/", panel.encodedPath)
        assertEquals("d1", panel.queryParameter("device_id"))

        // The 90 passed here comes back unchanged as the length parameter; appId comes from the
        // tracking config.
        val kilkaya = KilkayaApiImpl(
            KilkayaTrackingConfig("app1", server.url("/kilkaya").toString()),
            KilkayaTrackingMetadata("Match", "https://fbk.test/v1", "clip", "sport", "https://fbk.test/t.jpg"),
            90, KilkayaPlatform.MOBILE, context, playerConfig, clientConfig,
        )
        // View time goes out in seconds: viewTimeMs 42000 becomes viewTime=42.
        kilkaya.sendEvent(KilkayaEventType.STOP, viewTimeMs = 42_000)
        val view = server.takeRequest().requestUrl!!
        assertEquals("/kilkaya", view.encodedPath)
        assertEquals("stop", view.queryParameter("event"))
        assertEquals("42", view.queryParameter("viewTime"))
        assertEquals("90", view.queryParameter("length"))
        assertEquals("app1", view.queryParameter("appId"))
    }

    @Test
    fun npawAsksFastDataAndTheBalancerApiWhereTheTrackingConfigPoints() {
        // read once: the server's getters take the lock that shutdown() holds while answers are in flight
        val collector = "${server.hostName}:${server.port}"
        // Requests under /data get a JSON answer that embeds this server's host and port and a
        // token string; every other path, including the balancer decision and the manifest, gets
        // the body x.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                if (request.path!!.startsWith("/data")) MockResponse().setBody("""{"q":{"h":"$collector","c":"tok"}}""")
                else MockResponse().setBody("x")
        }
        // host with isHttps false sends NPAW's data request to this server over plain HTTP, and
        // balancerApiUrl points balancer calls here as well.
        val config = NpawTrackingConfig(
            "fbk", "p1", "tv4", "fotbollskanalen", "tx",
            host = collector, isHttps = false, balancerApiUrl = server.url("/").toString(),
        )
        val npaw = NpawApiImpl()
        // Opening one manifest through the returned data source is expected to cause both the data
        // and the balancer request asserted below.
        val dataSource = npaw.getDataSourceFactory(RuntimeEnvironment.getApplication(), config, false, okhttp3.OkHttpClient(), playerConfig, clientConfig)!!
            .createDataSource()
        dataSource.open(DataSpec(android.net.Uri.parse(server.url("/index.m3u8").toString())))
        dataSource.close()

        // Requests may arrive in any order and include the manifest itself, so paths are collected
        // until both a /data and a /tv4/ request are seen, or a 10-second wait comes back empty
        // and the loop breaks.
        val paths = mutableListOf<String>()
        while (paths.none { it.startsWith("/data") } || paths.none { it.startsWith("/tv4/") }) {
            paths += (server.takeRequest(10, TimeUnit.SECONDS) ?: break).path!!
        }
        // Destroyed before the assertions, so it runs even when one of them fails.
        npaw.destroy()
        // The collected paths serve as the failure message, showing what did arrive.
        assertTrue(paths.toString(), paths.any { it.startsWith("/data") })
        // tv4 is the third NpawTrackingConfig argument; the decision call is expected under
        // /tv4/default/decision with a query string.
        assertTrue(paths.toString(), paths.any { it.startsWith("/tv4/default/decision?") })
    }
}
