package se.tv4.fotbollskanalen.player

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.views.endscreen.NextContentFragment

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
}
