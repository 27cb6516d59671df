/*
 * Runs the analytics plugin end to end under Robolectric, with one MockWebServer that answers both
 * the FastData call and every collector call. Each test calls startServer first, then builds
 * plugins through plugin(), which records them so tearDown can destroy them before the server
 * stops. Events are fired through a Media3 adapter, an ad adapter or the product analytics entry.
 * nqsRequests then reads the collector requests in arrival order, skipping FastData's, so tests
 * can assert on service paths and query parameters.
 */
package com.npaw

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.npaw.analytics.product.ProductAnalyticsSettings
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.VideoOptions
import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.core.options.AnalyticsOptions
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NpawPluginTest {
    /**
     * Robolectric's application, used as context for the plugin builder and for each Media3
     * adapter.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server.
     */
    private val server = MockWebServer()
    /**
     * Every plugin built by plugin(), kept so tearDown can destroy each one before the server
     * shuts down.
     */
    private val plugins = mutableListOf<NpawPlugin>()

    /** FastData answers with this server as the collector host; [fastDataDelayMs] holds its answer back. */
    private fun startServer(fastDataDelayMs: Long = 0) {
        // Started before the dispatcher is set and before plugin() reads the host and port for its
        // analytics options.
        server.start()
        // read once: the server's getters take the lock that shutdown() holds while answers are in flight
        val collector = "${server.hostName}:${server.port}"
        // The /data answer names this server as collector host in h and the token tok in c. Every
        // other path gets an empty default response, so collector calls succeed.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/data" -> MockResponse()
                    .setBody("""{"q":{"h":"$collector","c":"tok","pt":60}}""")
                    .setBodyDelay(fastDataDelayMs, TimeUnit.MILLISECONDS)
                else -> MockResponse()
            }
        }
    }

    /**
     * The analytics host is this server over plain HTTP. The offline test expects an offline
     * plugin to keep its events until an online plugin sends them.
     */
    private fun plugin(offline: Boolean = false) = NpawPlugin.Builder(app, "tv4")
        .setAnalyticsOptions(
            AnalyticsOptions.Builder().isOffline(offline).setHost("${server.hostName}:${server.port}").setHttps(false).build()
        )
        .build().also { plugins += it }

    /** The next [count] requests after FastData's, as service path and request. */
    private fun nqsRequests(count: Int): List<Pair<String, RecordedRequest>> {
        val requests = mutableListOf<Pair<String, RecordedRequest>>()
        while (requests.size < count) {
            // Waits up to ten seconds per request. A request that never comes ends the loop early,
            // so the caller's list assertion fails instead of hanging.
            val request = server.takeRequest(10, TimeUnit.SECONDS) ?: break
            // The leading slash is dropped, so /infinity/session/start is compared as
            // infinity/session/start.
            val path = request.requestUrl!!.encodedPath.removePrefix("/")
            // FastData requests are skipped wherever they fall, so count covers collector requests
            // only.
            if (path != "data") requests += path to request
        }
        return requests
    }

    /**
     * OkHttp decodes the value and gives null when the parameter is absent.
     */
    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    @After
    fun tearDown() {
        plugins.forEach { it.destroy() }
        server.shutdown()
    }

    @Test
    fun videoTrackedThroughTheMedia3AdapterSendsItsViewToTheCollector() {
        startServer()
        // The adapter is given null as its second argument and is driven by calling its listener
        // callbacks directly.
        val playerAdapter = Media3ExoPlayerAdapter(app, null)
        plugin().videoBuilder().setPlayerAdapter(playerAdapter)
            .setOptions(VideoOptions().apply { contentTitle = "Match"; isLive = true }).build()

        // Play requested then ready should give start and joinTime, and the next two calls pause
        // and resume. The error gives error, and the expected list ends with a stop after it.
        playerAdapter.onPlayWhenReadyChanged(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        playerAdapter.onPlaybackStateChanged(Player.STATE_READY)
        playerAdapter.onPlayWhenReadyChanged(false, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        playerAdapter.onPlayWhenReadyChanged(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        playerAdapter.onPlayerError(PlaybackException("boom", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))

        val requests = nqsRequests(6)
        assertEquals(listOf("start", "joinTime", "pause", "resume", "error", "stop"), requests.map { it.first })
        requests.forEach { (_, request) ->
            assertEquals("tok_1", request.param("code"))
            assertEquals("tok", request.param("sessionRoot"))
        }
        val start = requests[0].second
        assertEquals("tv4", start.param("system"))
        assertEquals("Match", start.param("title"))
        assertEquals("true", start.param("live"))
        assertEquals("Media3-ExoPlayer", start.param("player"))
        // The error code is sent as the name of the PlaybackException code, and errorMsg as its
        // message.
        assertEquals("ERROR_CODE_IO_UNSPECIFIED", requests[4].second.param("errorCode"))
        assertEquals("boom", requests[4].second.param("errorMsg"))
    }

    @Test
    fun adAdapterSendsTheBreakAndTheAdWithItsQuartiles() {
        startServer()
        // A minimal ad adapter given null, reporting a pre-roll titled Ad one.
        val adAdapter = object : AdAdapter<Any?>(null) {
            override fun getPosition() = AdPosition.PRE
            override fun getTitle() = "Ad one"
        }
        plugin().videoBuilder().setAdAdapter(adAdapter).build()
        adAdapter.fireAdBreakStart()
        adAdapter.fireStart()
        adAdapter.fireJoin()
        (1..3).forEach { adAdapter.fireQuartile(it) }
        adAdapter.fireStop()
        adAdapter.fireAdBreakStop()

        // The view's start comes first even though only ad events were fired. Then come the break,
        // the ad with three quartiles, and both stops.
        val requests = nqsRequests(9)
        assertEquals(
            listOf("start", "adBreakStart", "adStart", "adJoin", "adQuartile", "adQuartile", "adQuartile", "adStop", "adBreakStop"),
            requests.map { it.first }
        )
        assertEquals(listOf("1", "2", "3"), requests.filter { it.first == "adQuartile" }.map { it.second.param("quartile") })
        val adStart = requests[2].second
        assertEquals("pre", adStart.param("position"))
        assertEquals("Ad one", adStart.param("adTitle"))
        // Ad and break numbers count from 1.
        assertEquals("1", adStart.param("adNumber"))
        assertEquals("1", requests[1].second.param("breakNumber"))
    }

    @Test
    fun eventsStoredOfflineAreSentByALaterOnlinePlugin() {
        startServer()
        val offline = plugin(offline = true)
        val playerAdapter = Media3ExoPlayerAdapter(app, null)
        offline.videoBuilder().setPlayerAdapter(playerAdapter).build()
        playerAdapter.onPlayWhenReadyChanged(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        // Play requested then ended should give a start and a stop, both held offline.
        playerAdapter.onPlaybackStateChanged(Player.STATE_ENDED)
        // An offline plugin sends nothing when asked to fire its held events, and its future
        // answers 0.
        assertEquals(0, offline.fireOfflineEvents().get(5, TimeUnit.SECONDS))
        Thread.sleep(1000) // the store is asynchronous
        offline.destroy()

        // A fresh online plugin sends both held events in one POST to offlineEvents. The future's
        // value is the count sent.
        assertEquals(2, plugin().fireOfflineEvents().get(10, TimeUnit.SECONDS))
        val (path, request) = nqsRequests(1).single()
        assertEquals("offlineEvents", path)
        assertEquals("POST", request.method)
        val events = JSONArray(request.body.readUtf8())
        // The test does not fix the order inside the JSON array, so request names are sorted
        // before comparing.
        assertEquals(listOf("start", "stop"), (0 until events.length()).map { events.getJSONObject(it).getString("request") }.sorted())
        // A third plugin finds none left, so each held event goes out only once.
        assertEquals(0, plugin().fireOfflineEvents().get(5, TimeUnit.SECONDS))
    }

    @Test
    fun viewStartedBeforeFastDataAnswersGetsTheSessionRootInItsCode() {
        // FastData's answer is held back 500 ms, so the start below fires before the token is
        // known.
        startServer(fastDataDelayMs = 500)
        val playerAdapter = Media3ExoPlayerAdapter(app, null)
        plugin().videoBuilder().setPlayerAdapter(playerAdapter).build()
        playerAdapter.fireStart()

        val start = nqsRequests(1).single().second
        // The start is not sent without the token: it carries the same code and sessionRoot as
        // when FastData answers at once.
        assertEquals("tok_1", start.param("code"))
        assertEquals("tok", start.param("sessionRoot"))
    }

    @Test
    fun viewStateDropsEventsThatDoNotFitIt() {
        startServer()
        val playerAdapter = Media3ExoPlayerAdapter(app, null)
        val video: VideoAdapter = plugin().videoBuilder().setPlayerAdapter(playerAdapter).build()
        playerAdapter.fireJoin() // a join without start opens the view
        playerAdapter.fireResume() // not paused
        playerAdapter.firePause()
        playerAdapter.firePause() // already paused
        playerAdapter.fireSeekBegin()
        playerAdapter.fireSeekEnd()
        playerAdapter.fireStop()
        playerAdapter.fireStop() // already stopped
        playerAdapter.firePause() // no view
        // Destroys the video adapter only; the plugin stays alive until tearDown.
        video.destroy()
        playerAdapter.fireStart() // destroyed

        // Only five events fit the view: start and joinTime from the join, one pause, the seek,
        // and one stop.
        assertEquals(listOf("start", "joinTime", "pause", "seek", "stop"), nqsRequests(5).map { it.first })
        // Any request arriving within one more second must be FastData's, so no dropped event was
        // sent late.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS)?.takeIf { it.path != "/data" })
    }

    @Test
    fun productAnalyticsSendsTheAppSessionWithItsEvents() {
        startServer()
        val analytics = plugin().productAnalytics
        // Home is the page given at initialisation.
        analytics.initialize("Home", ProductAnalyticsSettings())
        analytics.trackEvent("Goal", mapOf("team" to "AIK"))
        analytics.endSession()

        val requests = nqsRequests(3)
        assertEquals(
            listOf("infinity/session/start", "infinity/session/event", "infinity/session/stop"),
            requests.map { it.first }
        )
        // Product analytics sends the bare token as code, unlike the video views' tok_1.
        requests.forEach { assertEquals("tok", it.second.param("code")) }
        val start = requests[0].second
        assertEquals("tv4", start.param("system"))
        assertEquals("Unregistered", start.param("userType"))
        val event = requests[1].second
        // A custom event's name is sent with a Custom prefix.
        assertEquals("Custom Goal", event.param("name"))
        val dimensions = JSONObject(event.param("dimensions")!!)
        assertEquals("AIK", dimensions.getString("team"))
        // The page from initialize is added to the event's dimensions as paPage, beside the
        // caller's own team entry.
        assertEquals("Home", dimensions.getString("paPage"))
    }
}
