package se.tv4.fotbollskanalen.player

import android.app.Activity
import androidx.media3.common.C
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ms

/** The rules the app's video jobs rest on: when the page plays, what the player fragment asks of the player, the player's configuration. */
internal class VideoRulesTest : AppPlayerTestBase() {

    init {
        routes["/play/123"] = { MockResponse().setBody(playResponse(""""isLive":false,"isClip":true""", """"manifestUrl":"${url("/vod.mpd")}","isStitched":false""")) }
    }

    private fun playerFragment(activity: Activity) = page(activity).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG)

    /** Plays [settings] from the page's bridge and returns the player once it plays. */
    private fun play(activity: Activity, settings: String): LocalPlayerImpl {
        bridge(activity).onPlayVideo(settings)
        idle(300)
        val fragment = waitForPlayer(activity)
        waitFor("playing") { fragment.player?.playbackState?.value == PlaybackState.PLAYING }
        return fragment.player as LocalPlayerImpl
    }

    @Test
    fun thePagePlaysNoInvalidVideoIdNorBehindItsOpenMenu() {
        val main = startApp()
        val bridge = bridge(main.get())

        bridge.onPlayVideo("""{"videoId":"abc"}""")
        bridge.onHamburgerMenuOpen()
        bridge.onPlayVideo("""{"videoId":"123"}""")
        idle(1_000)
        assertNull(playerFragment(main.get()))
        assertTrue(paths("/play/").isEmpty())

        bridge.onHamburgerMenuClose()
        play(main.get(), """{"videoId":"123"}""")
    }

    @Test
    fun aVideoTheSiteStartsMutedHasNoVolumeAndLeavesTheAudioFocusAlone() {
        val main = startApp()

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
    @Config(qualifiers = "sw600dp")
    fun aTabletAsksForTabletAdsAndTheTrackersUseTheirSettings() {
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
}
