/*
 * Runs one tracked asset through every configured analytics provider and checks what each sends to
 * the local server: view events on the paths kept by nqs, JSON events under /vt/, event names
 * under /kilkaya, panel requests told apart by Host header, and the calls logged under the
 * NielsenAppSdk tag. The same player then starts a stream that fails to load and an asset the play
 * API refuses, so each new view's code counts up from tok_1 to tok_3.
 */
package se.tv4.nordicplayer.player

import androidx.media3.common.Player.STATE_ENDED
import androidx.media3.common.Player.STATE_READY
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import se.tv4.nordicplayer.config.tracking.KilkayaTrackingConfig
import se.tv4.nordicplayer.config.tracking.NielsenTrackingConfig
import se.tv4.nordicplayer.config.tracking.NordicVideoTrackingConfig
import se.tv4.nordicplayer.config.tracking.NpawTrackingConfig
import se.tv4.nordicplayer.config.tracking.TrackingConfig
import se.tv4.nordicplayer.video.PlaybackOptions

/** The analytics providers through Player.startAsset, each sending to its collector stand-in on the local server. */
internal class AnalyticsInPlayerTest : PlayerServerTestBase() {
    init {
        // read once: the server's getters take the lock that shutdown() holds while answers are in flight
        val collector = "${server.hostName}:${server.port}"
        // The /data answer points the collector back at this server with code tok; the view codes
        // the tests expect, tok_1, tok_2 and tok_3, are this code with a counter per view.
        routes["/data"] = { MockResponse().setBody("""{"q":{"h":"$collector","c":"tok","pt":60}}""") }
        // A 30 s stream, short enough for the first test to play to the end and reach the stop
        // event.
        routes["/short.mpd"] = { MockResponse().setBody(VOD_MPD.replace("PT600S", "PT30S")) }
        routes["/play/tracked"] = {
            MockResponse().setBody(
                playResponse(
                    """"isLive":false,"isClip":true,"duration":30""",
                    """"manifestUrl":"${url("/short.mpd")}","isStitched":false""",
                    ""","trackingData":{
                    "youbora":{"id":"a1","title":"Match","category":"football","isLive":false,"balanceManifests":false,"balanceSubtitles":false},
                    "nielsen":{"channelInfo":{"channelName":"fbk"},"contentMetadata":{"type":"content","assetid":"a1"},"adMetadata":{"type":"preroll"}},
                    "videoTracking":{"configuration":{"endpoint":"${url("/vt/events")}","anonymousEndpoint":"${url("/vt/anonymous")}","progressInterval":5},
                        "data":{"entityType":"clip","live":false,"service":"fotbollskanalen","videoId":"a1","sessionId":"s1"}},
                    "linkPulse":{"title":"Match","videoUrl":"u","videoType":"clip","videoSection":"fotboll","image":"i","isLive":false},
                    "finnpanel":{"configuration":{"endpoint":"${url("/fp/collect")}"}},
                    "kantar":{"configuration":{"endpoint":"http://127.0.0.1:${server.port}/kantar/collect"}}}""",
                ),
            )
        }
        // The manifest gets 404, so this failure happens in the player after the play API has
        // succeeded.
        routes["/play/broken"] = {
            MockResponse().setBody(playResponse(""""isLive":false,"isClip":true""", """"manifestUrl":"${url("/missing.mpd")}","isStitched":false"""))
        }
        routes["/missing.mpd"] = { MockResponse().setResponseCode(404) }
        // Refused by the play API itself with 400; the collector receives the code prefixed, as
        // playback-api:ASSET_PLAYBACK_INVALID_GEO_LOCATION.
        routes["/play/refused"] = { MockResponse().setResponseCode(400).setBody("""{"errorCode":"ASSET_PLAYBACK_INVALID_GEO_LOCATION"}""") }
    }

    /**
     * Points each provider's endpoints at the local server over plain HTTP, so every beacon ends
     * up in requests.
     */
    private fun createTrackedPlayer() = createPlayer {
        it.copy(
            trackingConfig = TrackingConfig(
                npawTrackingConfig = NpawTrackingConfig(
                    "fbk", "p1", "tv4", "fotbollskanalen", "tx",
                    host = "${server.hostName}:${server.port}", isHttps = false, balancerApiUrl = url("/balancer/"),
                ),
                nielsenTrackingConfig = NielsenTrackingConfig("app1", "Fotbollskanalen"),
                nordicVideoTrackingConfig = NordicVideoTrackingConfig("fbk", isUserLoggedIn = true),
                kilkayaTrackingConfig = KilkayaTrackingConfig("app1", url("/kilkaya")),
            ),
        )
    }

    /**
     * The view events in arrival order, query strings cut off so only the event path remains; all
     * other paths are dropped.
     */
    private val nqs get() = paths("/").map { it.substringBefore('?') }
        .filter { it in listOf("/data", "/init", "/start", "/joinTime", "/pause", "/resume", "/seek", "/stop", "/error") }

    @Test
    fun startPauseSeekAndEndReachEachCollectorAndAFatalErrorReachesNpaw() {
        val player = createTrackedPlayer()
        player.startAndWait("tracked") { player.positionMs > 1_000 }
        player.pause()
        waitFor("pause") { !player.exoPlayer.isPlaying }
        player.play()
        // Seeking to 20 s of the 30 s clip lets it reach STATE_ENDED in about 10 s.
        player.seek(20.seconds)
        waitFor("the end") { player.exoPlayer.playbackState == STATE_ENDED }
        player.stopPlayback()
        waitFor("the view's stop") { "/stop" in nqs }

        val events = nqs.distinct()
        // The /data request comes before every view event, since its answer supplies the host and
        // code those events carry.
        assertEquals("/data", events.first())
        assertTrue(events.toString(), events.containsAll(listOf("/start", "/joinTime", "/pause", "/resume", "/seek", "/stop")))
        val start = requests.first { it.path!!.startsWith("/start") }.requestUrl!!
        assertEquals("tok_1", start.queryParameter("code"))
        assertEquals("Match", start.queryParameter("title"))

        waitFor("nordic video tracking") { paths("/vt/").size >= 2 }
        // requests is read inside synchronized while the server may still be adding to it; each
        // /vt/ body is JSON whose eventType is taken in arrival order.
        val tracked = synchronized(requests) { requests.filter { it.path!!.startsWith("/vt/") } }
            .map { JSONObject(it.body.readUtf8()).getString("eventType") }
        assertEquals("SESSION_START", tracked.first())
        assertTrue(tracked.toString(), "SESSION_END" in tracked)
        assertEquals(listOf("auto", "stop"), requests.filter { it.path!!.startsWith("/kilkaya") }.map { it.requestUrl!!.queryParameter("event") })
        // FinnPanel and Kantar on hosts of their own (the panel API asks for the endpoint's root)
        val panels = synchronized(requests) { requests.filter { it.path!!.startsWith("/?device_id=") } }
        assertEquals(setOf("localhost", "127.0.0.1"), panels.map { it.getHeader("Host")!!.substringBefore(":") }.toSet())
        // The first word of each message under the NielsenAppSdk tag is the call name.
        val nielsen = ShadowLog.getLogsForTag("NielsenAppSdk").map { it.msg.substringBefore(' ') }
        assertTrue(nielsen.toString(), nielsen.containsAll(listOf("init", "play", "loadMetadata", "setPlayheadPosition")))

        // a stream that fails in the player: NPAW's adapter on the player reports it
        player.startAndWait("broken") { player.error.value != null }
        waitFor("NPAW's player error") { "/error" in nqs }
        // The failed stream is the second view, hence tok_2.
        assertEquals("tok_2", requests.last { it.path!!.startsWith("/error") }.requestUrl!!.queryParameter("code"))

        // refused by the play API: NPAW gets the fatal error on a view of its own
        player.stopPlayback()
        player.startAndWait("refused") { player.error.value != null }
        // Two /error events by now: the broken stream's and this refusal's, the latter on a third
        // view with tok_3.
        waitFor("NPAW's fatal error") { nqs.count { it == "/error" } == 2 }
        val error = requests.last { it.path!!.startsWith("/error") }.requestUrl!!
        assertEquals("playback-api:ASSET_PLAYBACK_INVALID_GEO_LOCATION", error.queryParameter("errorCode"))
        assertEquals("tok_3", error.queryParameter("code"))
        player.destroy()
    }

    @Test
    fun preloadedVideoStartsNpawOnTheFirstPlayWithoutRepeatingTheOtherProviders() {
        val player = createTrackedPlayer()
        player.coroutineScope.launch { player.preload("tracked", PlaybackOptions()) }
        // Preloaded with ExoPlayer READY but not yet played: no /start may exist at this point.
        waitFor("the preload") { player.preloadState.value is PreloadState.Preloaded && player.exoPlayer.playbackState == STATE_READY }
        assertTrue(paths("/start").isEmpty())

        player.play()
        waitFor("NPAW's view") { paths("/start").isNotEmpty() && player.positionMs > 2_000 }
        val starts = synchronized(requests) { requests.filter { it.path!!.startsWith("/vt/") } }
            .map { JSONObject(it.body.readUtf8()).getString("eventType") }.filter { it == "SESSION_START" }
        // After play() there is still exactly one SESSION_START and one /kilkaya request, so
        // starting playback after the preload adds no second one.
        assertEquals(1, starts.size)
        assertEquals(1, paths("/kilkaya").size)
        player.destroy()
    }
}
