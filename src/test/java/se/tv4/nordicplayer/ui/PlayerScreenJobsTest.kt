package se.tv4.nordicplayer.ui

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.common.util.ListenerSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerSettings
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.service.VideoServiceImpl
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.view.NordicPlayerView

/**
 * The player screen's jobs, with [PlayerScreen] hosting LocalPlayerImpl as the app creates it, on a stand-in play API
 * that serves a DASH stream whose only tracks are WebVTT subtitles (sv and en), which ExoPlayer plays without a codec.
 * The stream has no video track, so the test reports the first rendered frame the way ExoPlayer's video renderer does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land")
class PlayerScreenJobsTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The test host's activity is not in the app's manifest: register it before the rule launches it
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val server = MockWebServer()
    private val paths = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }
    private val auth = object : ClientAuthentication {
        override var currentAccessToken = "token"
        override val refreshToken = ""
        override suspend fun updateAccessToken() = currentAccessToken
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath.also { paths += it }) {
                "/play/vod" -> MockResponse().setBody(playResponse())
                "/play/intro" -> MockResponse().setBody(playResponse(items = """{"categoryId":84,"timeBegin":0,"timeEnd":20}"""))
                "/play/limit" -> MockResponse().setResponseCode(400)
                    .setBody("""{"errorCode":"STREAM_LIMIT_REACHED","details":{"active_streams":[{"os":"windows","platform":"computer","city":"Malmö"}]}}""")
                "/play/countdown" -> MockResponse().setResponseCode(400)
                    .setBody("""{"errorCode":"ASSET_NOT_STARTED","details":{"countdown":600,"title":"Derbyt"}}""")
                "/play/gone" -> MockResponse().setBody(playResponse(manifest = "/gone.mpd"))
                "/manifest.mpd" -> MockResponse().setBody(MPD)
                "/subs.vtt" -> MockResponse().setBody(VTT)
                "/thumbs.vtt" -> MockResponse().setBody(THUMBS)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        owner.registry.currentState = Lifecycle.State.RESUMED
    }

    @After
    fun tearDown() = server.shutdown()

    private fun playResponse(manifest: String = "/manifest.mpd", items: String = "") = """
        {"id":"a1","sessionId":"s1","items":[$items],
         "metadata":{"title":"Match","duration":30,"isLive":false,"isClip":false,"type":"episode"},
         "playbackItem":{"manifestUrl":"${server.url(manifest)}","type":"dash","isStitched":false,
           "thumbnails":[{"type":"mobile","width":160,"height":90,"url":"${server.url("/thumbs.vtt")}"}]}}
    """.trimIndent()

    private fun createPlayer(): LocalPlayerImpl {
        val playerConfig = PlayerConfig(
            appName = "test",
            appVersion = "1.0",
            playbackApiConfig = PlaybackApiConfig(server.url("/").toString(), "tv4play", "model", "dash,hls", "widevine"),
            playerSettings = PlayerSettings(dnsFallbackLookupUrl = "", imageProxyUrl = null),
        )
        val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv")
        val videoService = VideoServiceImpl(playerConfig, clientConfig, PlaybackApiDevice.ANDROID, CoroutineScope(Dispatchers.IO))
        return LocalPlayerImpl(app, playerConfig, clientConfig, auth, { false }, owner.lifecycle, app, videoService, null)
    }

    /** Runs the main looper (and, with [frames], the screen's frames) until [condition] holds. */
    private fun waitFor(timeoutMs: Long = 15_000, frames: Boolean = false, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (frames) compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private val LocalPlayerImpl.positionMs get() = playbackPosition.value?.value?.inWholeMilliseconds ?: -1

    /** Starts [assetId] in a [PlayerScreen], waits until it plays and reports its first frame. */
    private fun screen(assetId: String = "vod", onBack: () -> Unit = {}): LocalPlayerImpl {
        val player = createPlayer()
        compose.setContent { PlayerScreen(player, darkColorScheme(), onBack = onBack) }
        player.coroutineScope.launch { player.startAsset(assetId, PlaybackOptions()) }
        waitFor { player.positionMs > 500 }
        @Suppress("UNCHECKED_CAST")
        val listeners = player.exoPlayer.javaClass.getDeclaredField("listeners").apply { isAccessible = true }
            .get(player.exoPlayer) as ListenerSet<androidx.media3.common.Player.Listener>
        listeners.sendEvent(androidx.media3.common.Player.EVENT_RENDERED_FIRST_FRAME) { it.onRenderedFirstFrame() }
        listeners.flushEvents()
        waitFor { player.isRenderingVideo.value }
        compose.waitForIdle()
        return player
    }

    private fun View.findPlayerView(): NordicPlayerView? = this as? NordicPlayerView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findPlayerView() } }

    @Test
    fun playerScreenShowsTheVideoAndItsControls() {
        var closed = false
        val player = screen { closed = true }

        assertSame(player, compose.activity.window.decorView.findPlayerView()!!.player)
        compose.onNodeWithContentDescription("Pausa").assertExists()
        compose.mainClock.advanceTimeBy(6_000)
        compose.onNodeWithContentDescription("Pausa").assertDoesNotExist()

        compose.onRoot().performClick()
        compose.onNodeWithContentDescription("Pausa").performClick()
        waitFor { player.isPaused.value }
        compose.onNodeWithContentDescription("Spela").performClick()
        waitFor { !player.isPaused.value }
        compose.onNodeWithContentDescription("Stäng spelaren").performClick()
        assertTrue(closed)
    }

    @Test
    fun draggingTheSeekBarSeeksAndShowsTheTrickPlay() {
        val player = screen()
        val seekBar = compose.onNode(
            hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text),
        )

        seekBar.performTouchInput {
            down(centerLeft)
            moveTo(percentOffset(0.5f, 0.5f))
            moveTo(percentOffset(0.7f, 0.5f))
        }
        compose.onNodeWithText("00:2", substring = true).assertExists()
        // the trick play loads the sprite map named by the play response's thumbnails
        waitFor(frames = true) { "/thumbs.vtt" in paths }
        seekBar.performTouchInput { up() }
        waitFor { player.positionMs in 19_000..23_000 }
    }

    @Test
    fun languageSelectorListsTracksAndSelectsThem() {
        val player = screen()

        compose.onNodeWithContentDescription("Undertexter och ljud").performClick()
        compose.onNodeWithText("Av").assertExists()
        compose.onNodeWithText("Svenska").assertExists()
        compose.onNodeWithText("Engelska").performClick()
        // the size row has no height left on a phone in landscape: its button is clicked through its semantics
        compose.onNodeWithText("Stor").performSemanticsAction(SemanticsActions.OnClick)
        waitFor {
            val tracks = player.languageTracks.value
            tracks?.selectedSubtitleLanguage?.languageCode == "en" && tracks.selectedSubtitleSize == SubtitleSize.Large
        }
    }

    @Test
    fun skipIntroSeeksPastTheMarker() {
        val player = screen("intro")

        waitFor { player.positionMs > 1_500 }
        compose.onNodeWithText("Hoppa över intro").performClick()
        waitFor { player.positionMs >= 20_000 }
    }

    @Test
    fun nextEpisodeDisplayOffersPlayAndSkip() {
        var played = 0
        var skipped = 0
        compose.setContent {
            NextEpisodeDisplay(
                title = "Avsnitt 2",
                description = "",
                playNextEpisode = { played++ },
                playNextEpisodeCountdownDurationMs = null,
                skipNextEpisode = { skipped++ },
            )
        }
        compose.onNodeWithText("Se eftertexter").performClick()
        compose.onNodeWithText("Spela nästa").performClick()
        assertEquals(1 to 1, played to skipped)
    }

    @Test
    fun errorsShowTheirDisplayAndRetryStartsAgain() {
        val player = createPlayer()
        val error = mutableStateOf<PlaybackException?>(null)
        compose.setContent {
            error.value?.let {
                PlaybackErrorDisplay(
                    it, UiType.DEFAULT,
                    retry = {
                        error.value = null
                        player.coroutineScope.launch { player.startAsset("vod", PlaybackOptions()) }
                    },
                    dismiss = {}, toStartPage = {}, login = {}, logout = {},
                )
            }
        }
        fun fail(assetId: String) {
            player.coroutineScope.launch { player.startAsset(assetId, PlaybackOptions()) }
            waitFor { player.error.value != null }
            error.value = player.error.value
            player.stopPlayback()
        }

        fail("limit")
        compose.onNodeWithText("Malmö", substring = true).assertExists()
        fail("countdown")
        compose.onNodeWithText("Derbyt").assertExists()
        compose.onNodeWithText("minuter").assertExists()
        fail("gone")
        compose.onNodeWithText("Försök igen").performClick()
        waitFor { player.positionMs > 500 }
    }

    private companion object {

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

        const val VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:29.000\nMål!\n"

        const val THUMBS = "WEBVTT\n\n00:00:00.000 --> 00:00:30.000\nsprite.png#xywh=0,0,160,90\n"
    }
}
