/*
 * Robolectric tests of the video rules, each starting the app through VideoAppTest's helpers and
 * driving the page's bridge as the site does. They check when the page may play, the volume and
 * audio attributes of a started player, playback options and player configuration, what ends a
 * video, picture-in-picture, the floating player under the remote config, and the cast player's
 * load requests. After every test the current cast session is ended, so each cast test starts
 * without one.
 */
package se.tv4.fotbollskanalen.player

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.view.View
import androidx.media3.common.C
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.views.cast.CastPlayer
import se.tv4.fotbollskanalen.views.endscreen.NextContentFragment
import se.tv4.fotbollskanalen.views.standaloneplayer.StandalonePlayerActivity
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ms

/** The rules the app's video jobs rest on, each from the app's start as in [VideoJobsTest]. */
internal class VideoRulesTest : VideoAppTest() {

    // When the page plays, what the player fragment asks of the player, and the player's configuration

    /** Plays [settings] from the page's bridge and returns the player once it plays. */
    private fun play(activity: Activity, settings: String): LocalPlayerImpl {
        servePlays()
        bridge(activity).onPlayVideo(settings)
        idle(300)
        // The cast to LocalPlayerImpl gives the tests the audio volume and the underlying
        // ExoPlayer.
        return waitForPlaying(activity).player as LocalPlayerImpl
    }

    @Test
    fun thePagePlaysNoInvalidVideoIdNorBehindItsOpenMenu() {
        val main = startApp()
        val bridge = bridge(main.get())

        // A non-numeric id is refused, and while the menu is open a valid id is refused too: after
        // a second of idling there is no player fragment and no /play/ request.
        bridge.onPlayVideo("""{"videoId":"abc"}""")
        bridge.onHamburgerMenuOpen()
        bridge.onPlayVideo("""{"videoId":"123"}""")
        idle(1_000)
        assertNull(playerFragment(main.get()))
        assertTrue(paths("/play/").isEmpty())

        // Closing the menu lets the same id play, so the earlier refusal came from the open menu
        // alone.
        bridge.onHamburgerMenuClose()
        play(main.get(), """{"videoId":"123"}""")
    }

    @Test
    fun aVideoTheSiteStartsMutedHasNoVolumeAndLeavesTheAudioFocusAlone() {
        val main = startApp()

        // startMuted gives a volume of 0 and an unknown audio content type; the same id played
        // without it gets volume 1 and movie content.
        val muted = play(main.get(), """{"videoId":"123","startMuted":true}""")
        assertEquals(0f, muted.audioVolume.value)
        assertEquals(C.AUDIO_CONTENT_TYPE_UNKNOWN, muted.exoPlayer.audioAttributes.contentType)

        val unmuted = play(main.get(), """{"videoId":"123"}""")
        assertEquals(1f, unmuted.audioVolume.value)
        assertEquals(C.AUDIO_CONTENT_TYPE_MOVIE, unmuted.exoPlayer.audioAttributes.contentType)
    }

    @Test
    fun playbackOptionsResumeFromSavedProgressOnly() {
        val provider = PlayerConfigurationProvider(app)

        // With userResumedVideo and 90 000 ms of progress, playback starts at 90 000 ms as a
        // user-started resume with audio language sv; without them it starts at 0, even for a live
        // video.
        val resumed = provider.getPlaybackOptions(isAutoStarted = true, isStartover = false, userResumedVideo = true, videoProgressMs = 90_000, isLiveNow = false)
        assertEquals(90_000L, resumed.startPosition.ms)
        assertTrue(resumed.isResumePlayback)
        assertTrue(resumed.userInitiatedPlayback)
        assertEquals("sv", resumed.audioLanguage)

        val fresh = provider.getPlaybackOptions(isAutoStarted = false, isStartover = false, userResumedVideo = false, videoProgressMs = 0, isLiveNow = true)
        assertEquals(0L, fresh.startPosition.ms)
        assertFalse(fresh.isResumePlayback)
        assertFalse(fresh.userInitiatedPlayback)
    }

    @Test
    fun aVideoResumesFromItsSavedPosition() {
        val main = startApp()
        // A position saved for id 123 makes the next play of that id start there; the check is at
        // least 90 000 ms because playback may already have moved on.
        Prefs(app).savePosition("123", false, 90_000L, 0L)
        val player = play(main.get(), """{"videoId":"123"}""")
        assertTrue(player.exoPlayer.currentPosition >= 90_000L)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletAsksForTabletAdsAndTheTrackersUseTheirSettings() {
        // The sw600dp qualifier makes Robolectric's device a tablet, so the ads use the tablet
        // profile and site sections; the tracking host is the mock server's, without https.
        val config = PlayerConfigurationProvider(app).createPlayerConfig(handleAudioFocus = true)

        val ads = config.adsConfig!!.freeWheelAdsConfig!!
        assertEquals(url("/ad/g/1"), ads.baseUrl)
        assertEquals("524918:android_app_tablet", ads.playerProfile)
        assertEquals("ondomain_fotbollskanalense_mobile_tablet_app_android_vod", ads.customSiteSectionIdVod)
        assertEquals("ondomain_fotbollskanalense_mobile_tablet_app_android_live", ads.customSiteSectionIdLive)
        assertEquals("YOUR_TABLET_AD_DEVICE_ID", ads.deviceId)
        val npaw = config.trackingConfig!!.npawTrackingConfig!!
        assertEquals("${server.hostName}:${server.port}" to false, npaw.host to npaw.isHttps)
    }

    // The end of a video: the next content the site pushed, or none

    @Test
    fun withoutNextContentTheEndOfAVideoClosesThePlayer() {
        servePlays(short = "456")
        val main = startApp()
        val page = page(main.get())
        bridge(main.get()).onPlayVideo("""{"videoId":"456"}""")
        // An empty first argument gives no next video id, so the video ends with nothing to show
        // and the player container turns invisible.
        bridge(main.get()).onPushNextContent("", "Mål 3", url("/next.jpg"), "/video/789") // the site has no next video
        waitForPlaying(main.get())

        // Waits until neither the player nor a next-content fragment is left among the page's
        // child fragments.
        waitFor("closed") { page.childFragmentManager.fragments.none { it is BonnierPlayerFragment || it is NextContentFragment } }
        assertEquals(View.INVISIBLE, page.requireView().findViewById<View>(R.id.videoPlayerContainer).visibility)
    }

    @Test
    fun cancellingTheNextContentCountdownClosesItAndPlaysNothingMore() {
        ShadowChoreographer.setPaused(true) // the countdown runs in the looper's time, not at once
        servePlays(short = "456")
        val main = startApp()
        val page = page(main.get())
        bridge(main.get()).onPlayVideo("""{"videoId":"456"}""")
        bridge(main.get()).onPushNextContent("789", "Mål 3", url("/next.jpg"), "/video/789")

        // The cancel tap lands while the countdown still runs, because the paused choreographer
        // only moves it as idle advances the looper.
        waitForNextContent(main.get()).requireView().findViewById<View>(R.id.cancelCountdownTextView).performClick()
        // Once the countdown is over, no fragment remains and no /play/789 request was made.
        idle(6000) // past the countdown
        assertTrue(page.childFragmentManager.fragments.none { it is BonnierPlayerFragment || it is NextContentFragment })
        assertEquals(View.INVISIBLE, page.requireView().findViewById<View>(R.id.videoPlayerContainer).visibility)
        assertTrue(paths("/play/789").isEmpty())
    }

    // Picture-in-picture: the device, the user's setting, and a player handed on that nothing took over

    @Test
    fun pictureInPictureFollowsTheDeviceAndTheUserAndReleasesAPlayerNothingTookOver() {
        val (main, fragment) = startAppAndPlay()
        val player = fragment.player!!
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        shadowOf(app).clearNextStartedActivities()

        // Robolectric's device lacks the picture-in-picture feature by default, so the click
        // starts nothing.
        fragment.onPictureInPictureClicked() // a device without picture-in-picture
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // With the feature present but the app op ignored, the click opens this app's details
        // settings and the fragment keeps the same player.
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        fragment.onPictureInPictureClicked() // turned off by the user: the app's settings open
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertSame(player, fragment.player)

        // leaving the page for another tab hands its playing video to the standalone player
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // With the op allowed, switching tab starts StandalonePlayerActivity and the player stays
        // alive, since it is handed on.
        main.get().findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_latest
        idle(500)
        assertEquals(StandalonePlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(player.isDestroyed)

        // Stopping the main activity while that activity never ran leaves nothing to take the
        // player, so it is destroyed.
        main.pause().stop() // and no standalone player took it over
        idle(500)
        assertTrue(player.isDestroyed)
        assertFalse(StandalonePlayerActivity.isVisible())
    }

    // Floating video: sticky per the remote config, and kept playing out of sight when pauseInvisibleVideo is off

    @Test
    fun stickyVideoFollowsTheStartPagesKeyThereAndStickyVideoEnabledElsewhere() {
        // stickyVideoEnabledStartPage governs the start page and stickyVideoEnabled the other
        // tabs; on the start page the container stays at the web view's top after a 1000 px
        // scroll.
        Firebase.remoteConfig.setRemoteValues(mapOf("stickyVideoEnabled" to false, "stickyVideoEnabledStartPage" to true))
        val main = startApp()
        var container = playFloatingVideo(main.get(), 200f)
        webView(main.get()).scrollTo(0, 1000)
        assertEquals(top(webView(main.get())), top(container)) // sticky at the web view's visible top
        assertNotNull(playerFragment(main.get())) // and in sight, so it keeps playing

        main.get().findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_latest
        idle(500)
        container = playFloatingVideo(main.get(), 200f)
        webView(main.get()).scrollTo(0, 1000)
        // Not sticky on another tab: a 1000 px scroll moves the container up by the full 1000 from
        // its px(200f) - 1 start.
        assertEquals(px(200f) - 1 - 1000, container.translationY) // scrolled away with the page
    }

    @Test
    fun withPauseInvisibleVideoOffAPlayerScrolledOutOfSightKeepsPlaying() {
        Firebase.remoteConfig.setRemoteValues(mapOf("pauseInvisibleVideo" to false))
        val main = startApp()
        val container = playFloatingVideo(main.get(), 200f)
        webView(main.get()).scrollTo(0, 2000)
        idle(300)
        // Scrolled 2000 px away, the player still reports PLAYING because pauseInvisibleVideo is
        // false.
        assertEquals(px(200f) - 1 - 2000, container.translationY)
        val fragment = playerFragment(main.get())!!
        assertEquals(PlaybackState.PLAYING, fragment.player?.playbackState?.value)
        fragment.onCloseClicked() // so that no player outlives the test
        idle(300)
    }

    // The cast player: what it refuses, and a live video from the start

    private val sessions get() = CastContext.getSharedInstance(app).sessionManager

    /**
     * Ends the session without stopping casting, so a session started in one test does not reach
     * the next.
     */
    @After
    fun endSession() = sessions.endCurrentSession(false)

    @Test
    fun castPlayerRefusesAVideoWithoutAnIdOrASessionAndSendsNothing() {
        // onResume comes before load; with no session the load is refused.
        val castPlayer = CastPlayer(app).apply { onResume() }
        assertFalse(castPlayer.load("123", "Match", null, false, 0))

        sessions.startSession(Intent())
        // With a session, an empty id is refused as well, and no load request reaches the remote
        // media client.
        assertFalse(castPlayer.load("", "Match", null, false, 0))
        assertNull(sessions.currentCastSession!!.remoteMediaClient.loadRequest)
    }

    @Test
    fun castPlayerLoadsALiveVideoFromTheStartWithItsAdBlockUnseen() {
        sessions.startSession(Intent())
        // A live load at position 0 succeeds: the request is a live stream from time 0 with an
        // empty viewedAdBlocks array and, with the third argument null, no images.
        assertTrue(CastPlayer(app).apply { onResume() }.load("123", null, null, true, 0))

        val load = sessions.currentCastSession!!.remoteMediaClient.loadRequest
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, load.mediaInfo.streamType)
        assertEquals(0L, load.currentTime)
        assertEquals(0, load.mediaInfo.customData.getJSONArray("viewedAdBlocks").length())
        assertFalse(load.mediaInfo.metadata.hasImages())
    }

    /**
     * The screen y of the view's top-left corner, from getLocationOnScreen.
     */
    private fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]
}
