package se.tv4.fotbollskanalen.player

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import se.tv4.fotbollskanalen.R
import se.tv4.nordicplayer.state.PlaybackState

/** The rules the app's video jobs rest on, from the app's start. */
internal class VideoRulesTest : AppPlayerTestBase() {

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

    private fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]
}
