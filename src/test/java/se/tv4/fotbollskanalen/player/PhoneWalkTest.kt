/*
 * Walks the app on a phone-sized screen by real touch events, from the bottom tabs and the
 * overflow menu, through the toolbar's search, avatar and font-size buttons, to the player's
 * playlist sheet and the next-video button. Each step goes through touch, which fails the walk if
 * a control is hidden, has no size or reaches past the display, and otherwise presses its middle
 * through the inherited press. The page's bridge is called directly where the site would call it.
 * The play API's recorded requests show that a touch reached playback.
 */
package se.tv4.fotbollskanalen.player

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import se.tv4.fotbollskanalen.R

/**
 * A walk by touch from the app's start on a phone of 360 by 740 dp, drawn natively so that views measure as on a
 * device: each control it touches is shown with a size, lies on the screen and takes a finger at its middle.
 */
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
internal class PhoneWalkTest : VideoAppTest() {

    @Test
    fun tabsMenusToolbarPlaylistAndNextVideoTakeTheirTouches() {
        ShadowChoreographer.setPaused(true) // the next video's countdown waits for the finger
        // Asset 456 gets the 4-second stream and every other asset gets the 10-minute one, so
        // choosing 456 from the playlist ends quickly.
        servePlays(short = "456")
        val activity = startApp().get()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // This is a local function, so it reads the URL again on each call. webView looks up the
        // page that is currently resumed and visible, and each touch may have switched tabs or
        // loaded another URL.
        fun shownPage() = shadowOf(webView(activity)).lastLoadedUrl

        touch(tabs.findViewById(R.id.tab_latest))
        assertTrue(shownPage().endsWith("/senaste/"))
        touch(tabs.findViewById(R.id.tab_more))
        // The more tab opens a popup window. Its Button children come in view order, so items[1]
        // is the menu's second entry.
        val items = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<Button>()
        assertTrue(items[0].bottom <= items[1].top) // the menu's items stand one below the other
        touch(items[1])
        assertTrue(shownPage().endsWith("/profile/"))

        touch(tabs.findViewById(R.id.tab_start))
        touch(activity.findViewById(R.id.searchButton))
        assertTrue(shownPage().endsWith("/sok/"))
        activity.onBackPressed()
        // Three 100 ms looper steps let the back navigation finish, so the start page is resumed
        // again before the next touch.
        idle(300)
        touch(activity.findViewById(R.id.avatarView))
        // Calls the bridge as the site would when the profile is opened, giving a title and the
        // profile URL.
        bridge(activity).onPassSharingInfo("Profil", url("/profile/"))
        idle(300)
        touch(activity.findViewById(R.id.fontSizeButton))
        val textSize = activity.findViewById<View>(R.id.select_text_size_compose_view)
        assertTrue(textSize.isShown && textSize.height > 0)
        activity.onBackPressed()
        idle(300)

        // The fullscreen play call and then the playlist: two items, the first being the short
        // asset.
        bridge(activity).onPlayVideo("""{"videoId":"123","useFullscreen":true}""")
        bridge(activity).videoPlayList("""[{"id":"456","title":"Mål 2","imageUrl":"","duration":"0:04"},{"id":"789","title":"Mål 3","imageUrl":"","duration":"10:00"}]""")
        showControls(activity, waitForPlaying(activity))
        val playlist = page(activity).requireView().findViewById<View>(R.id.playlist)
        // The sheet is expanded first, so its rows lie on the screen before row 0 is touched.
        touch(playlist.findViewById(R.id.showBrowserButton))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(playlist).state)
        touch(playlist.findViewById<RecyclerView>(R.id.playListRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView)
        waitFor("play 456") { paths("/play/456").isNotEmpty() }
        // The site's next-content answer names asset 789. Its screen appears once 456's short
        // stream ends.
        bridge(activity).onPushNextContent("789", "Mål 3", url("/next.jpg"), "/video/789/mal-3")
        val next = waitForNextContent(activity)
        idle(300) // its first frame lays it out
        touch(next.requireView().findViewById(R.id.nextPlayButton))
        waitFor("play 789") { paths("/play/789").isNotEmpty() }
    }

    /** A finger at the middle of [view], which is shown with a size and lies on the screen. */
    private fun touch(view: View) {
        // Screen coordinates are checked against the display metrics. Window coordinates drive the
        // press, because dispatchTouchEvent on the root view takes points relative to the window.
        val onScreen = IntArray(2).also { view.getLocationOnScreen(it) }
        val screen = view.resources.displayMetrics
        // The view is named by its resource entry, or, if it has no id, by a Button's text or its
        // class name. The label is printed and passed to both assertions, so a failure shows which
        // control failed and where.
        val place = "${if (view.id == View.NO_ID) (view as? Button)?.text ?: view.javaClass.simpleName else view.resources.getResourceEntryName(view.id)}: ${view.width}x${view.height} at ${onScreen.toList()}"
        println(place)
        assertTrue(place, view.isShown && view.width > 0 && view.height > 0)
        // For example, a view 120 wide at x 260 on a display 360 pixels wide ends at 380, and this
        // assertion fails.
        assertTrue(place, onScreen[0] >= 0 && onScreen[1] >= 0 && onScreen[0] + view.width <= screen.widthPixels && onScreen[1] + view.height <= screen.heightPixels)
        val inWindow = IntArray(2).also { view.getLocationInWindow(it) }
        // The press goes at the middle: a 120 by 48 view at window (20, 600) is pressed at (80,
        // 624).
        press(view.rootView, inWindow[0] + view.width / 2f, inWindow[1] + view.height / 2f)
    }
}
