/*
 * Drives LocalPlayerImpl, built as the app builds it with a real VideoServiceImpl, against a
 * MockWebServer that answers the play API, the manifest, the subtitles and a licence URL.
 * Robolectric's main looper runs only when advanced, so waitFor steps it in 100 ms slices while
 * background threads get real time. Play requests and manifest fetches are recorded or counted, a
 * fake ClientAuthentication counts token refreshes, and a LifecycleRegistry lets tests move the
 * app between foreground and background. Each test starts an asset, waits on the player's state
 * flows, then checks ExoPlayer or the recorded requests.
 */
package se.tv4.nordicplayer.player

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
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
import se.tv4.nordicplayer.state.EndCreditsState
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.PlaybackOptions

/**
 * The player's jobs through LocalPlayerImpl as the app creates it, on a stand-in play API that also serves a DASH
 * stream whose only tracks are WebVTT subtitles (sv and en), which ExoPlayer plays without a codec.
 */
@RunWith(RobolectricTestRunner::class)
class LocalPlayerJobsTest {
    private val server = MockWebServer()
    private val playRequests = mutableListOf<RecordedRequest>()
    /**
     * Incremented by each updateAccessToken call; the auth test expects exactly one.
     */
    private val refreshes = AtomicInteger()
    /**
     * Counts fetches of /manifest.mpd only, which the cache test uses to see whether a manifest
     * came from the server.
     */
    private val manifestRequests = AtomicInteger()
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Set to RESUMED in init; moving it to CREATED sends the app to the background.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * Starts with token old; the first updateAccessToken switches it to new for good, which is
     * what the /play/auth route accepts.
     */
    private val auth = object : ClientAuthentication {
        override var currentAccessToken = "old"
        override val refreshToken = ""
        override suspend fun updateAccessToken(): String {
            refreshes.incrementAndGet()
            currentAccessToken = "new"
            return currentAccessToken
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // Only /play/ requests are kept, so playRequests.size counts calls to the play
                // API.
                if (path.startsWith("/play/")) playRequests += request
                if (path == "/manifest.mpd") manifestRequests.incrementAndGet()
                // Play routes answer with a manifest on this server or a 400 error body; gone.mpd
                // has no route and gets 404, blocked.mpd gets 403, and the live response is the
                // VOD one with isLive flipped to true, pointing at the same manifest.
                return when (path) {
                    "/play/vod" -> MockResponse().setBody(playResponse("/manifest.mpd"))
                    "/play/live" -> MockResponse().setBody(playResponse("/manifest.mpd").replace("\"isLive\":false", "\"isLive\":true"))
                    "/play/limit" -> apiError("""{"errorCode":"STREAM_LIMIT_REACHED","details":{"active_streams":[{"os":"windows"}]}}""")
                    "/play/geo" -> apiError("""{"errorCode":"ASSET_PLAYBACK_INVALID_GEO_LOCATION"}""")
                    "/play/countdown" -> apiError("""{"errorCode":"ASSET_NOT_STARTED","details":{"countdown":600}}""")
                    "/play/auth" -> if (request.getHeader("authorization") == "Bearer new") {
                        MockResponse().setBody(playResponse("/manifest.mpd"))
                    } else {
                        // Any other token gets 401, which the player answers with one refresh and
                        // a retry.
                        MockResponse().setResponseCode(401).setBody("Unauthorized")
                    }
                    "/play/gone" -> MockResponse().setBody(playResponse("/gone.mpd"))
                    "/play/blocked" -> MockResponse().setBody(playResponse("/blocked.mpd"))
                    "/play/drm" -> MockResponse().setBody(
                        playResponse("/manifest.mpd", ""","license":{"castlabsServer":"${server.url("/licence")}","castlabsToken":"t"}"""),
                    )
                    "/manifest.mpd" -> MockResponse().setBody(MPD)
                    "/subs.vtt" -> MockResponse().setBody(VTT)
                    "/blocked.mpd" -> MockResponse().setResponseCode(403)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Started in init so server.url works while players and responses are built.
        server.start()
        owner.registry.currentState = Lifecycle.State.RESUMED
    }

    @After
    fun tearDown() = server.shutdown()

    private fun apiError(body: String) = MockResponse().setResponseCode(400).setBody(body)

    /**
     * The item running 25..30 s is what the player reads as end credits at 25 s; license is
     * spliced into playbackItem as extra JSON fields, so it must start with a comma.
     */
    private fun playResponse(manifestPath: String, license: String = "") = """
        {"id":"a1","sessionId":"s1","items":[{"categoryId":8,"timeBegin":25,"timeEnd":30}],
         "metadata":{"title":"Match","duration":30,"isLive":false,"isClip":false,"type":"episode"},
         "playbackItem":{"manifestUrl":"${server.url(manifestPath)}","type":"dash","isStitched":false$license}}
    """.trimIndent()

    /**
     * Each call builds a new VideoServiceImpl on Dispatchers.IO and a new player; all of them
     * share this server and its counters.
     */
    private fun createPlayer(settings: PlayerSettings = PlayerSettings(dnsFallbackLookupUrl = "")): LocalPlayerImpl {
        val playerConfig = PlayerConfig(
            appName = "test",
            appVersion = "1.0",
            playbackApiConfig = PlaybackApiConfig(server.url("/").toString(), "tv4play", "model", "dash,hls", "widevine"),
            playerSettings = settings,
        )
        val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv")
        val videoService = VideoServiceImpl(playerConfig, clientConfig, PlaybackApiDevice.ANDROID, CoroutineScope(Dispatchers.IO))
        return LocalPlayerImpl(app, playerConfig, clientConfig, auth, { false }, owner.lifecycle, app, videoService, null)
    }

    /**
     * Polls condition, each round advancing the main looper by 100 ms of virtual time and sleeping
     * 20 ms of real time for IO work; fails with "timed out" once timeoutMs of wall-clock time has
     * passed.
     */
    private fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * startAsset runs on the player's own scope, so this returns while it is still in progress and
     * the condition decides when the test goes on.
     */
    private fun LocalPlayerImpl.startAndWait(assetId: String, condition: () -> Boolean) {
        coroutineScope.launch { startAsset(assetId, PlaybackOptions()) }
        waitFor(condition = condition)
    }

    /**
     * -1 while there is no position, so every "positionMs > n" check stays false until playback
     * reports one.
     */
    private val LocalPlayerImpl.positionMs get() = playbackPosition.value?.value?.inWholeMilliseconds ?: -1

    /**
     * Returns the player once its position is past 500 ms, for tests that need playback already
     * running.
     */
    private fun playing(assetId: String = "vod", player: LocalPlayerImpl = createPlayer()) =
        player.apply { startAndWait(assetId) { positionMs > 500 } }

    @Test
    fun startAssetPlaysVodFromPlayApi() {
        val player = createPlayer()
        val states = mutableListOf<PlaybackState>()
        // Collects from the start, so distinct() shows UNINITIALISED, BUFFERING, PLAYING in that
        // order with nothing skipped or added.
        player.coroutineScope.launch { player.playbackState.collect { states += it } }
        player.startAndWait("vod") { player.positionMs > 500 }

        val query = playRequests.single().requestUrl!!
        assertEquals("/play/vod", query.encodedPath)
        assertEquals(listOf("tv4play", "android", "dash,hls", "widevine"), listOf("service", "device", "protocol", "drm").map(query::queryParameter))
        assertEquals("Bearer old", playRequests.single().getHeader("authorization"))
        val mediaItem = player.exoPlayer.currentMediaItem!!.localConfiguration!!
        assertEquals(server.url("/manifest.mpd").toString(), mediaItem.uri.toString())
        assertNull(mediaItem.drmConfiguration)
        assertEquals(listOf(PlaybackState.UNINITIALISED, PlaybackState.BUFFERING, PlaybackState.PLAYING), states.distinct())
        val position = player.positionMs
        // A further 500 ms of progress shows the position keeps advancing, not only that it was
        // set once.
        waitFor { player.positionMs > position + 500 }
        assertEquals(30.seconds, player.contentDuration.value!!.value)
        assertEquals("Match", player.video.value!!.videoPlayback.video.title)
        assertEquals(25.seconds, player.video.value!!.videoPlayback.endCreditsPosition!!.value)
        assertFalse(player.isPaused.value)
    }

    @Test
    fun controlsReachExoPlayer() {
        val player = playing()
        val exo = player.exoPlayer

        player.pause()
        waitFor { player.isPaused.value && !exo.isPlaying }
        player.play()
        waitFor { !player.isPaused.value && exo.isPlaying }

        player.seek(20.seconds)
        // isSeeking must be false as well, so the seek has fully finished at 20..22 s.
        waitFor { player.positionMs in 20_000..22_000 && !player.isSeeking.value }
        player.seek(SeekPoint.START)
        waitFor { player.positionMs in 0..2_000 }

        player.setAudioVolume(0.5f)
        waitFor { player.audioVolume.value == 0.5f }
        player.setPlaybackSpeed(2f)
        waitFor { exo.playbackParameters.speed == 2f && player.playbackSpeed.value == 2f }

        player.selectAudioLanguage(LanguageTrack("en"))
        assertEquals(listOf("en"), exo.trackSelectionParameters.preferredAudioLanguages)
        assertEquals("en", player.preferredAudioLanguage.value!!.languageCode)
        player.selectSubtitleLanguage(LanguageTrack("en"))
        player.selectSubtitleSize(SubtitleSize.Large)
        waitFor {
            val tracks = player.languageTracks.value
            tracks?.selectedSubtitleLanguage?.languageCode == "en" && tracks.selectedSubtitleSize == SubtitleSize.Large
        }
        // Both subtitle adaptation sets of MPD are listed, in manifest order.
        assertEquals(listOf("sv", "en"), player.languageTracks.value!!.subtitleLanguages.map { it.languageCode })

        // stopPlayback clears video and state and removes ExoPlayer's media item with no waiting;
        // destroy then releases ExoPlayer.
        player.stopPlayback()
        assertNull(player.video.value)
        assertEquals(PlaybackState.UNINITIALISED, player.playbackState.value)
        assertNull(exo.currentMediaItem)
        player.destroy()
        assertTrue(exo.isReleased)
    }

    @Test
    fun preloadedItemIsReusedAndUrlsPlayWithoutPlayApi() {
        val player = createPlayer()
        player.coroutineScope.launch { player.preload("vod", PlaybackOptions()) }
        // A preloaded item reports PLAYING while ExoPlayer is not actually playing.
        waitFor { player.preloadState.value is PreloadState.Preloaded && player.playbackState.value == PlaybackState.PLAYING }
        assertFalse(player.exoPlayer.isPlaying)

        // The condition true returns at once; the single play request counted afterwards shows
        // this start reused the preloaded item.
        player.startAndWait("vod") { true }
        player.play()
        waitFor { player.positionMs > 500 }
        assertEquals(1, playRequests.size)

        val urlPlayer = createPlayer()
        // startUrl plays the manifest URL directly, so the play request count stays at 1.
        urlPlayer.startUrl(server.url("/manifest.mpd").toString(), PlaybackOptions())
        waitFor { urlPlayer.positionMs > 500 }
        assertEquals(1, playRequests.size)
    }

    @Test
    fun errorsReachPlayerWithTheirCategory() {
        val player = createPlayer()
        for ((asset, category) in listOf(
            "limit" to ErrorCategory.STREAM_LIMIT,
            "geo" to ErrorCategory.INVALID_GEO_LOCATION,
            "countdown" to ErrorCategory.STREAM_NOT_STARTED,
            "gone" to ErrorCategory.NETWORK_TIMEOUT,
            "blocked" to ErrorCategory.PROXY_BLOCKED,
        )) {
            // The same player is reused for every case, and the wait relies on stopPlayback having
            // cleared the previous case's error.
            player.startAndWait(asset) { player.error.value != null }
            // The asset id is the assertion message, naming the failing case.
            assertEquals(asset, category, player.error.value!!.category)
            player.stopPlayback()
        }
    }

    @Test
    fun unauthorizedPlayRequestRefreshesTheTokenOnce() {
        val player = playing("auth")

        assertEquals(1, refreshes.get())
        // The first request carries the old token and gets 401; the retry carries the refreshed
        // one.
        assertEquals(listOf("Bearer old", "Bearer new"), playRequests.map { it.getHeader("authorization") })
        assertNull(player.error.value)
    }

    @Test
    fun licenceInThePlayResponseGoesIntoTheMediaItem() {
        val player = playing("drm")

        val drm = player.exoPlayer.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        // Compared as HttpUrl, so the licence URI must resolve to the server's /licence.
        assertEquals(server.url("/licence"), drm.licenseUri.toString().toHttpUrl())
        assertEquals(mapOf("x-dt-auth-token" to "t"), drm.licenseRequestHeaders)
    }

    @Test
    fun goingToTheBackgroundPausesAndComingBackResumes() {
        val player = playing()

        // CREATED lies below STARTED, which puts the app in the background.
        owner.registry.currentState = Lifecycle.State.CREATED
        waitFor { player.isPaused.value && !player.exoPlayer.isPlaying }
        owner.registry.currentState = Lifecycle.State.RESUMED
        waitFor { !player.isPaused.value && player.exoPlayer.isPlaying }
    }

    // The rules the jobs rest on

    @Test
    fun frozenPlayerKeepsItsPausedStateAndResumesOnUnfreeze() {
        val player = playing()

        player.freeze()
        waitFor { !player.exoPlayer.isPlaying }
        assertTrue(player.isFrozen.value)
        // Freezing stops ExoPlayer without setting isPaused, so unfreeze resumes playback on its
        // own.
        assertFalse(player.isPaused.value)
        player.unfreeze()
        waitFor { player.exoPlayer.isPlaying }
        assertFalse(player.isPaused.value)
    }

    @Test
    fun playDuringAPreloadStartsOnceItIsPreloaded() {
        val player = createPlayer()
        player.coroutineScope.launch { player.preload("vod", PlaybackOptions()) }
        player.play()
        // Right after play() the preload is still running; playback begins only once it reaches
        // Preloaded.
        assertTrue(player.preloadState.value is PreloadState.Preloading)

        waitFor { player.positionMs > 500 }
        assertTrue(player.preloadState.value is PreloadState.Preloaded)
    }

    @Test
    fun delayedSeekShowsItsTargetAtOnceAndSeeksAfterTheDelay() {
        val player = playing()

        player.seek(20.seconds, delayBeforeSeekingMs = 1_000)
        // The reported position shows exactly 20_000 ms at once while ExoPlayer is still below 10
        // s, and isSeeking stays true until the 1 s delay has passed.
        waitFor { player.positionMs == 20_000L }
        assertTrue(player.isSeeking.value)
        assertTrue(player.exoPlayer.currentPosition < 10_000)
        waitFor { player.exoPlayer.currentPosition >= 20_000 && !player.isSeeking.value }
    }

    @Test
    fun endCreditsStartAtTheirPositionAndEndWithTheVideo() {
        val player = playing()
        assertEquals(EndCreditsState.END_CREDITS_NOT_STARTED, player.endCreditsState.value)

        // 27 s lies inside the 25..30 s credits item; playing on to the end of the 30 s video ends
        // the credits and finishes playback.
        player.seek(27.seconds)
        waitFor { player.endCreditsState.value == EndCreditsState.END_CREDITS_STARTED }
        waitFor { player.endCreditsState.value == EndCreditsState.END_CREDITS_ENDED }
        assertEquals(PlaybackState.FINISHED, player.playbackState.value)
    }

    @Test
    fun videoCacheServesVodManifestsAgainButNotLiveOnes() {
        val settings = PlayerSettings(dnsFallbackLookupUrl = "", enableCache = true)
        playing("vod", createPlayer(settings))
        playing("vod", createPlayer(settings))
        // The second VOD player gets its manifest from the cache, so there is one request in all.
        assertEquals(1, manifestRequests.get())

        playing("live", createPlayer(settings))
        playing("live", createPlayer(settings))
        // Both live players fetch the manifest: 1 + 2 = 3.
        assertEquals(3, manifestRequests.get())
    }

    private companion object {
        /**
         * A static 30 s DASH manifest with only text tracks, sv and en, both reading the same
         * subs.vtt.
         */
        val MPD = """
            <?xml version="1.0" encoding="UTF-8"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT30S" minBufferTime="PT1S"
                 profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">
              <Period>
                <AdaptationSet mimeType="text/vtt" lang="sv"><Representation id="sv" bandwidth="100"><BaseURL>subs.vtt</BaseURL></Representation></AdaptationSet>
                <AdaptationSet mimeType="text/vtt" lang="en"><Representation id="en" bandwidth="100"><BaseURL>subs.vtt</BaseURL></Representation></AdaptationSet>
              </Period>
            </MPD>
        """.trimIndent()

        /**
         * One cue from 1 s to 29 s, covering nearly the whole 30 s video.
         */
        val VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:29.000\nMål!\n"
    }
}
