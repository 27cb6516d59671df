package se.tv4.fotbollskanalen.player

import android.preference.PreferenceManager
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.tv4.nordicplayer.state.PlaybackState

/** The app's video jobs, each from the app's start, the page's bridge called as the site calls it. */
internal class VideoJobsTest : AppPlayerTestBase() {

    @Test
    fun playVideoFromThePageShowsThePlayerOverItAndCloses() {
        routes["/play/123"] = { MockResponse().setBody(playResponse(""""isLive":false,"isClip":true""", """"manifestUrl":"${url("/vod.mpd")}","isStitched":false""")) }
        val main = startApp()
        bridge(main.get()).onPlayVideo("""{"videoId":"123"}""")

        val fragment = waitForPlayer(main.get())
        waitFor("playing") { fragment.player?.playbackState?.value == PlaybackState.PLAYING }
        val play = requests.first { it.path!!.startsWith("/play/123") }.requestUrl!!
        val consent = PreferenceManager.getDefaultSharedPreferences(app).getString("IABTCF_TCString", "")
        assertTrue(consent!!.isNotEmpty())
        assertEquals(consent, play.queryParameter("gdpr_consent"))
        assertEquals("tv4play", play.queryParameter("service"))

        fragment.onCloseClicked() // what PlayerScreen's close button calls (PlayerUI's onCloseClicked)
        idle(300)
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))
    }

    @Test
    fun floatingVideoFollowsThePageAsItScrollsAndClosesOutOfSight() {
        val main = startApp() // remote config defaults: no sticky video on the start page, invisible video paused
        val container = playFloatingVideo(main.get(), 200f)
        assertEquals(px(200f) - 1, container.translationY)

        webView(main.get()).scrollTo(0, 100)
        assertEquals(px(200f) - 1 - 100, container.translationY)
        assertNotNull(playerFragment(main.get()))

        webView(main.get()).scrollTo(0, 2000)
        idle(300)
        assertNull(playerFragment(main.get()))
    }
}
