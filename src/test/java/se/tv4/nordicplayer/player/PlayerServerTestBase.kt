/*
 * Builds a LocalPlayerImpl the way the app does and points every network call at one local
 * MockWebServer, so tests can drive real playback under Robolectric. The init block installs the
 * dispatcher, starts the server, registers the VOD manifest and resumes the lifecycle before any
 * test body runs. Tests add routes, build a player with createPlayer, launch an asset with
 * startAndWait, and then poll with waitFor. waitFor advances the main looper while the server and
 * IO threads answer in the background. Every incoming request is recorded so assertions and
 * timeout messages can show which paths the player asked for.
 */
package se.tv4.nordicplayer.player

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.common.util.ListenerSet
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerSettings
import se.tv4.nordicplayer.service.VideoServiceImpl
import se.tv4.nordicplayer.video.PlaybackOptions

/**
 * LocalPlayerImpl as the app creates it, with one local server standing in for the play API, the stream (DASH whose
 * only track is WebVTT, which ExoPlayer plays without a codec), the ad servers and the analytics collectors.
 * Tests answer paths through [routes]; every request is kept in [requests].
 */
@RunWith(RobolectricTestRunner::class)
internal abstract class PlayerServerTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer()
    /**
     * Synchronized because the dispatcher appends on the server's threads while tests read the
     * list; iterating it still needs the list's own lock, which paths takes.
     */
    protected val requests: MutableList<RecordedRequest> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Keyed by path prefix; a concurrent map because tests may add routes while the dispatcher is
     * reading them.
     */
    protected val routes = java.util.concurrent.ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    /**
     * Lifecycle handed to the player; init moves it to RESUMED so lifecycle-bound work runs.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * updateAccessToken hands back the current token unchanged, so a token refresh never alters
     * what the player sends.
     */
    private val auth = object : ClientAuthentication {
        override var currentAccessToken = "token"
        override val refreshToken = ""
        override suspend fun updateAccessToken() = currentAccessToken
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before routing, so requests that match no route also appear in
                // requests.
                requests += request
                val path = request.requestUrl!!.encodedPath
                // The longest matching prefix wins: with routes /play and /play/live, a request
                // for /play/live/x goes to /play/live.
                val route = routes.entries.filter { path.startsWith(it.key) }.maxByOrNull { it.key.length }
                // When no route matches, any .vtt path gets the subtitle cue, so every segment of
                // both manifests resolves; everything else gets an empty 204.
                return route?.value?.invoke(request) ?: when {
                    path.endsWith(".vtt") -> MockResponse().setBody(VTT)
                    else -> MockResponse().setResponseCode(204)
                }
            }
        }
        // Started here so the server has a port before root is read below, since Kotlin runs
        // initializers in declaration order.
        server.start()
        // The manifest's BaseURL subs.vtt resolves against /vod.mpd to /subs.vtt, which the .vtt
        // fallback answers.
        routes["/vod.mpd"] = { MockResponse().setBody(VOD_MPD) }
        owner.registry.currentState = Lifecycle.State.RESUMED
    }

    // read once: the server's getters take the lock that shutdown() holds while answers are in flight
    private val root = server.url("/")

    /**
     * Runs after each test so the server's port and threads do not outlive it.
     */
    @After
    fun shutDownServer() = server.shutdown()

    /**
     * Resolves against the server root: url("/live.mpd") gives the absolute URL whose requests
     * this server records.
     */
    protected fun url(path: String) = root.resolve(path).toString()

    /**
     * Copies under the list's lock because the dispatcher may append at the same time; the
     * returned paths include any query string.
     */
    protected fun paths(prefix: String) = synchronized(requests) { requests.map { it.path!! }.filter { it.startsWith(prefix) } }

    /**
     * metadata and playbackItem are spliced in as raw JSON members, so callers pass
     * comma-separated "key":value pairs without braces, and extra must begin with a comma.
     */
    protected fun playResponse(metadata: String, playbackItem: String, extra: String = "") = """
        {"id":"a1","sessionId":"s1","bumpers":{"start":"s","end":"e"},"items":[],"metadata":{"title":"Match","description":"d","image":"i","type":"episode",$metadata},
         "playbackItem":{"type":"dash",$playbackItem}$extra}
    """.trimIndent()

    /** The play API's live asset "live": a stream that started at [start], its start-over stream and its stream info. */
    protected fun serveLive(start: Instant) {
        // All three URLs point back at this server, so manifest, start-over and stream info
        // requests are routed and recorded as well.
        routes["/play/live"] = {
            MockResponse().setBody(
                playResponse(
                    """"isLive":true,"isClip":false""",
                    """"manifestUrl":"${url("/live.mpd")}","startoverManifestUrl":"${url("/start.mpd")}","streaminfoUrl":"${url("/streaminfo")}","isStitched":false""",
                ),
            )
        }
        // Both manifests describe the same window; liveMpd reads Instant.now on each request, so
        // every refresh moves the edge forward.
        routes["/live.mpd"] = { MockResponse().setBody(liveMpd(start)) }
        routes["/start.mpd"] = { MockResponse().setBody(liveMpd(start)) }
        // liveEdge is taken at request time, so stream info follows the manifest's growing window.
        routes["/streaminfo"] = {
            MockResponse().setBody("""{"startTime":"$start","liveEdge":"${Instant.now()}","durationMs":60000,"ended":false,"adBreaks":[]}""")
        }
    }

    /**
     * configure lets a test change the default config before both the service and the player are
     * built from it.
     */
    protected fun createPlayer(configure: (PlayerConfig) -> PlayerConfig = { it }): LocalPlayerImpl {
        val playerConfig = configure(
            PlayerConfig(
                appName = "test",
                appVersion = "1.0",
                playbackApiConfig = PlaybackApiConfig(url("/"), "tv4play", "model", "dash,hls", "widevine"),
                playerSettings = PlayerSettings(dnsFallbackLookupUrl = ""),
            ),
        )
        val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv")
        val videoService = VideoServiceImpl(playerConfig, clientConfig, PlaybackApiDevice.ANDROID, CoroutineScope(Dispatchers.IO))
        return LocalPlayerImpl(app, playerConfig, clientConfig, auth, { false }, owner.lifecycle, app, videoService, null)
    }

    /**
     * Each round advances Robolectric's main looper by 100 ms so posted work and timers run, then
     * sleeps 20 ms so IO threads and the server can progress.
     */
    protected fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException once timeoutMs has passed, listing every recorded
            // path to show how far the player got.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests: ${paths("/")}" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    protected fun LocalPlayerImpl.startAndWait(assetId: String, options: PlaybackOptions = PlaybackOptions(), condition: () -> Boolean) {
        // Launched on the player's own scope so startAsset runs as it does in the app, while
        // waitFor drives the looper.
        coroutineScope.launch { startAsset(assetId, options) }
        waitFor("start of $assetId", condition = condition)
    }

    /**
     * Gives -1 when no position is known yet, so assertions can tell a missing position from zero.
     */
    protected val LocalPlayerImpl.positionMs get() = playbackPosition.value?.value?.inWholeMilliseconds ?: -1

    /** Reports the first frame to the player's listeners as ExoPlayer does; the test streams have only subtitles. */
    protected fun LocalPlayerImpl.reportFirstFrame() {
        // Reads ExoPlayer's private listeners field by reflection; getDeclaredField throws
        // NoSuchFieldException if the field is absent.
        @Suppress("UNCHECKED_CAST")
        val listeners = exoPlayer.javaClass.getDeclaredField("listeners").apply { isAccessible = true }
            .get(exoPlayer) as ListenerSet<androidx.media3.common.Player.Listener>
        // sendEvent only queues the event; flushEvents delivers it to the listeners immediately.
        listeners.sendEvent(androidx.media3.common.Player.EVENT_RENDERED_FIRST_FRAME) { it.onRenderedFirstFrame() }
        listeners.flushEvents()
    }

    protected companion object {
        /**
         * One cue from 1 s to 29 s, served for any .vtt path.
         */
        const val VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:29.000\nMål!\n"

        /**
         * Static manifest lasting 600 s with a single Swedish WebVTT track.
         */
        const val VOD_MPD = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT600S" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">
  <Period><AdaptationSet mimeType="text/vtt" lang="sv"><Representation id="sv" bandwidth="100"><BaseURL>subs.vtt</BaseURL></Representation></AdaptationSet></Period>
</MPD>"""

        /** A live DASH stream that started at [start]: its window runs from there to now, in 2 s WebVTT segments. */
        fun liveMpd(start: Instant) = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="dynamic" availabilityStartTime="$start" publishTime="${Instant.now()}" minimumUpdatePeriod="PT30S" suggestedPresentationDelay="PT6S" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
  <Period id="p0" start="PT0S"><AdaptationSet mimeType="text/vtt" lang="sv"><SegmentTemplate media="seg-${'$'}Number${'$'}.vtt" duration="2" timescale="1" startNumber="0"/><Representation id="sv" bandwidth="100"/></AdaptationSet></Period>
  <UTCTiming schemeIdUri="urn:mpeg:dash:utc:direct:2014" value="${Instant.now()}"/>
</MPD>"""
    }
}
