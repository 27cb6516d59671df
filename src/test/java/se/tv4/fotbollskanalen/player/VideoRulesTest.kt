package se.tv4.fotbollskanalen.player

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.view.View
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.views.cast.CastPlayer
import se.tv4.fotbollskanalen.views.endscreen.NextContentFragment
import se.tv4.fotbollskanalen.views.standaloneplayer.StandalonePlayerActivity
import se.tv4.nordicplayer.state.PlaybackState

/** The rules the app's video jobs rest on, each from the app's start as in [VideoJobsTest]. */
internal class VideoRulesTest : VideoAppTest() {

    // The end of a video: the next content the site pushed, or none

    @Test
    fun withoutNextContentTheEndOfAVideoClosesThePlayer() {
        servePlays(short = "456")
        val main = startApp()
        val page = page(main.get())
        bridge(main.get()).onPlayVideo("""{"videoId":"456"}""")
        bridge(main.get()).onPushNextContent("", "Mål 3", url("/next.jpg"), "/video/789") // the site has no next video
        waitForPlaying(main.get())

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

        waitForNextContent(main.get()).requireView().findViewById<View>(R.id.cancelCountdownTextView).performClick()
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

        fragment.onPictureInPictureClicked() // a device without picture-in-picture
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        fragment.onPictureInPictureClicked() // turned off by the user: the app's settings open
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertSame(player, fragment.player)

        // leaving the page for another tab hands its playing video to the standalone player
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        main.get().findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_latest
        idle(500)
        assertEquals(StandalonePlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(player.isDestroyed)

        main.pause().stop() // and no standalone player took it over
        idle(500)
        assertTrue(player.isDestroyed)
        assertFalse(StandalonePlayerActivity.isVisible())
    }

    // Floating video: sticky per the remote config, and kept playing out of sight when pauseInvisibleVideo is off

    @Test
    fun stickyVideoFollowsTheStartPagesKeyThereAndStickyVideoEnabledElsewhere() {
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
        assertEquals(px(200f) - 1 - 1000, container.translationY) // scrolled away with the page
    }

    @Test
    fun withPauseInvisibleVideoOffAPlayerScrolledOutOfSightKeepsPlaying() {
        Firebase.remoteConfig.setRemoteValues(mapOf("pauseInvisibleVideo" to false))
        val main = startApp()
        val container = playFloatingVideo(main.get(), 200f)
        webView(main.get()).scrollTo(0, 2000)
        idle(300)
        assertEquals(px(200f) - 1 - 2000, container.translationY)
        val fragment = playerFragment(main.get())!!
        assertEquals(PlaybackState.PLAYING, fragment.player?.playbackState?.value)
        fragment.onCloseClicked() // so that no player outlives the test
        idle(300)
    }

    // The cast player: what it refuses, and a live video from the start

    private val sessions get() = CastContext.getSharedInstance(app).sessionManager

    @After
    fun endSession() = sessions.endCurrentSession(false)

    @Test
    fun castPlayerRefusesAVideoWithoutAnIdOrASessionAndSendsNothing() {
        val castPlayer = CastPlayer(app).apply { onResume() }
        assertFalse(castPlayer.load("123", "Match", null, false, 0))

        sessions.startSession(Intent())
        assertFalse(castPlayer.load("", "Match", null, false, 0))
        assertNull(sessions.currentCastSession!!.remoteMediaClient.loadRequest)
    }

    @Test
    fun castPlayerLoadsALiveVideoFromTheStartWithItsAdBlockUnseen() {
        sessions.startSession(Intent())
        assertTrue(CastPlayer(app).apply { onResume() }.load("123", null, null, true, 0))

        val load = sessions.currentCastSession!!.remoteMediaClient.loadRequest
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, load.mediaInfo.streamType)
        assertEquals(0L, load.currentTime)
        assertEquals(0, load.mediaInfo.customData.getJSONArray("viewedAdBlocks").length())
        assertFalse(load.mediaInfo.metadata.hasImages())
    }

    private fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]
}
