package se.tv4.fotbollskanalen.player

import android.preference.PreferenceManager
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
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
        val request = requests.first { it.path!!.startsWith("/play/123") }
        val play = request.requestUrl!!
        val consent = PreferenceManager.getDefaultSharedPreferences(app).getString("IABTCF_TCString", "")
        assertTrue(consent!!.isNotEmpty())
        assertEquals(consent, play.queryParameter("gdpr_consent"))
        assertEquals("tv4play", play.queryParameter("service"))
        assertNull(request.getHeader("Authorization")) // no user is signed in to the play API

        // what PlayerScreen's close button calls (PlayerUI's onCloseClicked): the app's PlayerScreen shows no controls
        // under Robolectric, not even after a tap on the video
        fragment.onCloseClicked()
        idle(300)
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))
    }

    @Test
    fun playApiErrorShowsTheAppsErrorDisplayWhoseButtonClosesThePlayer() {
        routes["/play/404"] = { MockResponse().setResponseCode(404).setBody("""{"errorCode":"ASSET_NOT_FOUND"}""") }
        val main = startApp()
        bridge(main.get()).onPlayVideo("""{"videoId":"404"}""")

        waitForPlayer(main.get())
        waitFor("error display") { node(main.get(), "Innehållet kunde inte laddas") != null }
        tap(main.get(), "Försök igen") // the app's PlayerUI passes retry as closing the player
        idle(300)
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))
    }
}
