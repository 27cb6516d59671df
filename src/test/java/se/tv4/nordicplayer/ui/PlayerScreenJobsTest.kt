/*
 * Tests the player screen's UI with Robolectric and Compose, on a landscape phone unless a test
 * overrides it. A rule chain registers ComponentActivity with the shadow package manager before
 * the Compose rule launches it. The init block serves a play route for each scenario: VOD with
 * thumbnails and English subtitles, an intro marker, stream limit and countdown errors, a missing
 * manifest, live streams and client-side ads. screen() sets PlayerScreen as content, starts an
 * asset and reports the first frame. Tests then drive the UI through Swedish content descriptions
 * and texts, polling player state with waitFor.
 */
package se.tv4.nordicplayer.ui

import android.content.ComponentName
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
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.tv4.nordicplayer.ads.freeWheelConfig
import se.tv4.nordicplayer.config.ads.AdsConfig
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.player.PlayerServerTestBase
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.view.NordicPlayerView

/** [compose] with its host activity, which is not in the app's manifest, registered before the rule launches it. */
internal fun withHostActivity(compose: TestRule): RuleChain = RuleChain.outerRule(object : TestWatcher() {
    // Runs before the wrapped Compose rule. addActivityIfNotPresent leaves an existing entry
    // alone, so running this before every test adds no duplicate.
    override fun starting(description: Description) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)

/**
 * The player screen's jobs, with [PlayerScreen] hosting LocalPlayerImpl on the stand-in servers of [PlayerServerTestBase]
 * (a phone in landscape). The streams have no video track, so the test reports the first rendered frame the way
 * ExoPlayer's video renderer does.
 */
@Config(qualifiers = "w640dp-h360dp-land")
internal class PlayerScreenJobsTest : PlayerServerTestBase() {
    // This field is not a @Rule itself; it runs only as the inner rule of rules, once the activity
    // is registered.
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = withHostActivity(compose)

    // The server root without its trailing slash, used to build the ad and landing URLs.
    private val base get() = url("").trimEnd('/')
    // The live stream's start: 60 s before the test class is constructed, truncated to whole
    // seconds, and handed to serveLive.
    private val liveStart = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60)

    init {
        // The VOD part of the play response: a non-stitched manifest plus one mobile thumbnail
        // track at /thumbs.vtt.
        val vod = """"manifestUrl":"${url("/vod.mpd")}","isStitched":false,"thumbnails":[{"type":"mobile","width":160,"height":90,"url":"${url("/thumbs.vtt")}"}]"""
        val metadata = """"isLive":false,"isClip":false,"duration":600"""
        routes["/play/vod"] = { MockResponse().setBody(playResponse(metadata, vod)) }
        // The same VOD, with the empty items list replaced by one item from 0 to 20 s, which the
        // skip-intro test expects playback to jump past.
        routes["/play/intro"] = {
            MockResponse().setBody(playResponse(metadata, vod).replace(""""items":[]""", """"items":[{"categoryId":84,"timeBegin":0,"timeEnd":20}]"""))
        }
        // An HTTP 400 stream-limit error with one active stream. The error display turns os
        // windows, platform computer and the city into the text "PC, Malmö".
        routes["/play/limit"] = {
            MockResponse().setResponseCode(400)
                .setBody("""{"errorCode":"STREAM_LIMIT_REACHED","details":{"active_streams":[{"os":"windows","platform":"computer","city":"Malmö"}]}}""")
        }
        // The same error, but without a platform, so the display has no device name to show.
        routes["/play/limitnodevice"] = {
            MockResponse().setResponseCode(400).setBody("""{"errorCode":"STREAM_LIMIT_REACHED","details":{"active_streams":[{"os":"linux","city":"Umeå"}]}}""")
        }
        // An HTTP 400 not-started error with a countdown and a title, both of which the countdown
        // display shows.
        routes["/play/countdown"] = {
            MockResponse().setResponseCode(400).setBody("""{"errorCode":"ASSET_NOT_STARTED","details":{"countdown":600,"title":"Derbyt"}}""")
        }
        // A play response that succeeds, but whose manifest returns 404, so the failure comes from
        // loading the stream.
        routes["/play/gone"] = { MockResponse().setBody(playResponse(metadata, """"manifestUrl":"${url("/gone.mpd")}","isStitched":false""")) }
        routes["/gone.mpd"] = { MockResponse().setResponseCode(404) }
        // The VOD manifest with an English subtitle track inserted before the end of its Period,
        // giving the language selector a second subtitle language.
        routes["/vod.mpd"] = { MockResponse().setBody(VOD_MPD.replace("</Period>", EN_SUBTITLES + "</Period>")) }
        // A single WebVTT cue spanning the full 10 minutes and pointing at one 160x90 region of a
        // sprite.
        routes["/thumbs.vtt"] = { MockResponse().setBody("WEBVTT\n\n00:00:00.000 --> 00:10:00.000\nsprite.png#xywh=0,0,160,90\n") }
        // Registers the live routes starting from liveStart.
        serveLive(liveStart)
        // A clip with pause ads allowed, used by the ad screen test.
        routes["/play/csai"] = {
            MockResponse().setBody(
                playResponse(
                    """"isLive":false,"isClip":true,"duration":600""",
                    """"manifestUrl":"${url("/vod.mpd")}","isStitched":false""",
                    ""","trackingData":{"videoplaza":{"tags":"sport","contentId":"a1"}},
                    "capabilities":{"pause":true,"seek":true,"skip_ads":false,"stream_switch":false,"pause_ads":true}""",
                ),
            )
        }
        // A 10 s ad stream, made from the content manifest with its duration replaced.
        routes["/ad.mpd"] = { MockResponse().setBody(VOD_MPD.replace("PT600S", "PT10S")) }
        // A path containing ptgt=a gets the pause VAST with a JPEG, and any other path gets the
        // preroll VMAP.
        routes["/fw"] = { MockResponse().setBody(if (it.path!!.contains("ptgt=a")) vast("pause", "$base/pause.jpg", "image/jpeg") else vmap()) }
    }

    // Builds one inline linear ad with only click-through and click-tracking URLs, both named by
    // id.
    private fun vast(id: String, media: String, mime: String = "video/mp4") = """<VAST version="4.2"><Ad id="$id" sequence="1"><InLine><AdTitle>$id</AdTitle>
        <Creatives><Creative AdID="c-$id"><UniversalAdId>u-$id</UniversalAdId><Linear><Duration>00:00:10</Duration>
        <VideoClicks><ClickThrough>$base/landing/$id</ClickThrough><ClickTracking>$base/track/$id-click</ClickTracking></VideoClicks>
        <MediaFiles><MediaFile type="$mime" bitrate="800" width="640" height="360">$media</MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>"""

    // A VMAP holding a single preroll break whose media is /ad.mpd.
    private fun vmap() = """<vmap:VMAP xmlns:vmap="http://www.iab.net/videosuite/vmap" version="1.0">""" +
        """<vmap:AdBreak timeOffset="start" breakType="linear" breakId="pre"><vmap:AdSource><vmap:VASTAdData>""" +
        vast("pre", "$base/ad.mpd") + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak></vmap:VMAP>"

    /** Runs the main looper (and, with [frames], the screen's frames) until [condition] holds. */
    private fun waitFor(frames: Boolean = false, condition: () -> Boolean) = waitFor("the screen") {
        // With frames, the Compose clock advances one frame on each poll, so animations and image
        // loads can progress while the looper runs.
        if (frames) compose.mainClock.advanceTimeByFrame()
        condition()
    }

    /** Shows [player] in a [PlayerScreen], starts [assetId], waits until [started] and reports the first frame. */
    private fun screen(
        assetId: String = "vod",
        player: LocalPlayerImpl = createPlayer { it.copy(playerSettings = it.playerSettings.copy(imageProxyUrl = null)) },
        onBack: () -> Unit = {},
        started: LocalPlayerImpl.() -> Boolean = { positionMs > 500 },
    ): LocalPlayerImpl {
        // The screen is composed before the start, so it observes the player from its first state.
        compose.setContent { PlayerScreen(player, darkColorScheme(), onBack = onBack) }
        player.startAndWait(assetId) { player.started() }
        // reportFirstFrame lets isRenderingVideo become true. An ad test can instead pass the next
        // wait because videoAd is already set.
        player.reportFirstFrame()
        waitFor { player.isRenderingVideo.value || player.videoAd.value != null }
        // Lets recomposition settle before the test looks for nodes.
        compose.waitForIdle()
        return player
    }

    // Searches the view tree depth-first and returns the first NordicPlayerView found, or null if
    // there is none.
    private fun View.findPlayerView(): NordicPlayerView? = this as? NordicPlayerView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findPlayerView() } }

    @Test
    fun playerScreenShowsTheVideoAndItsControls() {
        var closed = false
        val player = screen(onBack = { closed = true })

        // The view embedded by PlayerScreen holds the same player instance that the test created.
        assertSame(player, compose.activity.window.decorView.findPlayerView()!!.player)
        compose.onNodeWithContentDescription("Pausa").assertExists()
        // After 6 s on the Compose clock with no input, the controls are hidden.
        compose.mainClock.advanceTimeBy(6_000)
        compose.onNodeWithContentDescription("Pausa").assertDoesNotExist()

        // Tapping the screen brings the controls back, so the pause button can be clicked.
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
        // The seek bar is found as the clickable node with neither a content description nor text.
        // onNode fails if more than one node matches.
        val seekBar = compose.onNode(
            hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text),
        )

        // Drags from the bar's left edge to its middle and then to 70%, without lifting the finger
        // yet.
        seekBar.performTouchInput {
            down(centerLeft)
            moveTo(percentOffset(0.5f, 0.5f))
            moveTo(percentOffset(0.7f, 0.5f))
        }
        // 70% of 600 s is 420 s, so the drag label reads 07:.
        compose.onNodeWithText("07:", substring = true).assertExists()
        // the trick play loads the sprite map named by the play response's thumbnails
        waitFor(frames = true) { paths("/thumbs.vtt").isNotEmpty() }
        // Releasing the finger commits the seek.
        seekBar.performTouchInput { up() }
        // The seek lands near 420 s, within 410 s to 430 s.
        waitFor { player.positionMs in 410_000..430_000 }
    }

    @Test
    fun languageSelectorListsTracksAndSelectsThem() {
        val player = screen()

        // the bottom row has no height left on a phone in landscape: its buttons are clicked through their semantics
        compose.onNodeWithContentDescription("Undertexter och ljud").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Av").assertExists()
        compose.onNodeWithText("Svenska").assertExists()
        // The English option exists only because of the subtitle track added to the VOD manifest.
        compose.onNodeWithText("Engelska").performClick()
        compose.onNodeWithText("Stor").performSemanticsAction(SemanticsActions.OnClick)
        // Both the chosen subtitle language and the chosen size must reach the player's language
        // tracks.
        waitFor {
            val tracks = player.languageTracks.value
            tracks?.selectedSubtitleLanguage?.languageCode == "en" && tracks.selectedSubtitleSize == SubtitleSize.Large
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun liveControlsStartOverAndGoBackToLive() {
        // The live start is done only once the player is at the live edge and playing.
        val player = screen("live") { isAtLiveEdge.value && exoPlayer.isPlaying }
        // Reads the path of the current manifest, which tells the live stream apart from the
        // start-over stream.
        val manifest = { player.exoPlayer.currentMediaItem?.localConfiguration?.uri?.path }

        compose.onNodeWithContentDescription("Live").assertExists()
        // the portrait video area of a stream without video has no height: the buttons are clicked through their semantics
        compose.onNodeWithContentDescription("Se från början").performSemanticsAction(SemanticsActions.OnClick)
        // Start-over switches to /start.mpd and leaves the live edge.
        waitFor { manifest() == "/start.mpd" && !player.isAtLiveEdge.value }
        compose.onNodeWithContentDescription("Se live").performSemanticsAction(SemanticsActions.OnClick)
        // Going back to live reloads /live.mpd at the live edge.
        waitFor { manifest() == "/live.mpd" && player.isAtLiveEdge.value }
    }

    @Test
    fun videoAdShowsItsLabelAndLearnMoreAndThePauseAdCloses() {
        // This player gets the client-side ad config but keeps its default player settings, unlike
        // the one screen() would create.
        val player = createPlayer { it.copy(adsConfig = AdsConfig(freeWheelAdsConfig = freeWheelConfig(url("/fw")), maxBitRateKbps = null)) }
        // The screen is ready as soon as the preroll is the current ad.
        screen("csai", player) { videoAd.value != null }

        compose.onNodeWithText("Annons", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Läs mer").performClick()
        // Clicking the learn-more button sends the preroll's click-tracking beacon.
        waitFor { paths("/track/pre-click").isNotEmpty() }

        // The preroll has played and content is running.
        waitFor { player.videoAd.value == null && player.positionMs > 500 }
        player.pause()
        waitFor { player.pauseAd.value != null }
        compose.onNodeWithText("Annons").assertExists()
        // The frames let the pause ad's image load, which shows up as a request for /pause.jpg.
        waitFor(frames = true) { paths("/pause.jpg").isNotEmpty() }
        // back closes the controls, then the pause ad
        waitFor(frames = true) {
            // Presses back on each poll until the pause ad is gone. The first press closes the
            // controls and a later one closes the pause ad.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            player.pauseAd.value == null
        }
    }

    @Test
    fun skipIntroSeeksPastTheMarker() {
        val player = screen("intro")
        waitFor { player.positionMs > 1_500 }

        compose.onNodeWithText("Hoppa över intro").performClick()
        // The skip lands at or after the intro's end at 20 s.
        waitFor { player.positionMs >= 20_000 }
    }

    @Test
    fun nextEpisodeDisplayOffersPlayAndSkip() {
        var played = 0
        var skipped = 0
        // Tests the display on its own, with no countdown.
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
        // Each button ran its own callback exactly once.
        assertEquals(1 to 1, played to skipped)
    }

    @Test
    fun errorsShowTheirDisplayAndRetryStartsAgain() {
        val player = createPlayer()
        // The error is held in Compose state so the test can set it, and the display is composed
        // only while it is non-null.
        val error = mutableStateOf<PlaybackException?>(null)
        // Switching the UI type recomposes the same error display for TV.
        val uiType = mutableStateOf(UiType.DEFAULT)
        compose.setContent {
            error.value?.let {
                PlaybackErrorDisplay(
                    it, uiType.value,
                    retry = {
                        error.value = null
                        player.coroutineScope.launch { player.startAsset("vod", PlaybackOptions()) }
                    },
                    dismiss = {}, toStartPage = {}, login = {}, logout = {},
                )
            }
        }
        // Starts an asset and waits for its error, shows that error, then stops playback so the
        // next start begins from a stopped player.
        fun fail(assetId: String) {
            player.startAndWait(assetId) { player.error.value != null }
            error.value = player.error.value
            player.stopPlayback()
        }

        fail("limit")
        // The stream-limit display names the other stream's device and city.
        compose.onNodeWithText("PC, Malmö").assertExists()
        // a place without a known device is shown alone, on a phone and on a TV
        fail("limitnodevice")
        compose.onNodeWithText("Umeå").assertExists()
        uiType.value = UiType.TV
        compose.onNodeWithText("Umeå").assertExists()
        uiType.value = UiType.DEFAULT
        fail("countdown")
        compose.onNodeWithText("Derbyt").assertExists()
        compose.onNodeWithText("minuter").assertExists()
        fail("gone")
        // Retry clears the error state and starts the working VOD, whose playback then passes 0.5
        // s.
        compose.onNodeWithText("Försök igen").performClick()
        waitFor { player.positionMs > 500 }
    }

    private companion object {
        /**
         * A text/vtt adaptation set in English, inserted into the VOD manifest.
         */
        const val EN_SUBTITLES = """<AdaptationSet mimeType="text/vtt" lang="en"><Representation id="en" bandwidth="100"><BaseURL>subs.vtt</BaseURL></Representation></AdaptationSet>"""
    }
}
