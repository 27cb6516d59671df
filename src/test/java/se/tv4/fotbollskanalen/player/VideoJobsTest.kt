/*
 * Runs the app's video jobs end to end under Robolectric. Each test starts the launcher activity,
 * gets past the consent splash, calls the page's JavaScript bridge as the site would, then checks
 * the player fragment, the requests the local server recorded, and the player or cast session
 * state. VideoAppTest holds the shared setup: its @Before points the consent SDK and player
 * configuration at the local server, and startApp records the main activity so the @After can
 * close any player left open. Time advances only through idle, which steps the main looper in 100
 * ms slices; every waitFor and press relies on it.
 */
package se.tv4.fotbollskanalen.player

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.extensions.dpToPx
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.views.SplashActivity
import se.tv4.fotbollskanalen.views.SponsorSplashActivity
import se.tv4.fotbollskanalen.views.cast.ExpandedControlsActivity
import se.tv4.fotbollskanalen.views.endscreen.NextContentFragment
import se.tv4.fotbollskanalen.views.page.PlayerPage
import se.tv4.fotbollskanalen.views.standaloneplayer.StandalonePlayerActivity
import se.tv4.fotbollskanalen.widgets.web.HtmlWebView
import se.tv4.fotbollskanalen.widgets.web.NativeBridge
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.player.PlayerServerTestBase
import se.tv4.nordicplayer.ui.cast.receiverRoutes
import se.tv4.nordicplayer.state.PlaybackState

/**
 * The app's video jobs, each from the app's start (the manifest's Application and launcher activity, through the
 * consent splash), the page's bridge called as the site calls it; one local server stands in for the consent server,
 * the play API, the stream, the ad server and the trackers.
 */
internal class VideoJobsTest : VideoAppTest() {

    @Test
    fun playVideoFromThePageShowsThePlayerOverItAndCloses() {
        // startAppAndPlay returns only once the player is PLAYING, so the play request for 123 has
        // already been recorded.
        val (main, fragment) = startAppAndPlay()
        val request = requests.first { it.path!!.startsWith("/play/123") }
        val play = request.requestUrl!!
        // Accepting consent on the splash stores the TCF string under the standard IABTCF key in
        // default shared preferences. The play request must carry the same string as gdpr_consent.
        val consent = PreferenceManager.getDefaultSharedPreferences(app).getString("IABTCF_TCString", "")
        assertTrue(consent!!.isNotEmpty())
        assertEquals(consent, play.queryParameter("gdpr_consent"))
        assertEquals("tv4play", play.queryParameter("service"))
        assertNull(request.getHeader("Authorization")) // no user is signed in to the play API
        assertFalse(fragment.player!!.isPaused.value) // the page's video plays

        showControls(main.get(), fragment)
        // The tap finds the button by its compose content description. showControls comes first so
        // the button is composed and has bounds.
        tap(main.get(), "Stäng spelaren")
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))
    }

    @Test
    fun playApiErrorShowsTheAppsErrorDisplayWhoseButtonClosesThePlayer() {
        // Only asset 404 is routed here, answered with a 404 status and an error-code body.
        routes["/play/404"] = { MockResponse().setResponseCode(404).setBody("""{"errorCode":"ASSET_NOT_FOUND"}""") }
        val main = startApp()
        bridge(main.get()).onPlayVideo("""{"videoId":"404"}""")

        waitForPlayer(main.get())
        // Polls the compose trees until the error text appears in one of them.
        waitFor("error display") { node(main.get(), "Innehållet kunde inte laddas") != null }
        tap(main.get(), "Försök igen") // the app's PlayerUI passes retry as closing the player
        idle(300)
        // After the error display's button, the player fragment is gone from the page, just as
        // after the close button.
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))
    }

    @Test
    fun aPlaylistFromThePageFillsTheSheetPlaysTheChosenItemAndTheNextContentAtItsEnd() {
        ShadowChoreographer.setPaused(true) // the next content's countdown runs in the looper's time, not at once
        servePlays(short = "456")
        val main = startApp()
        val page = page(main.get())
        bridge(main.get()).onPlayVideo("""{"videoId":"123","useFullscreen":true}""")
        bridge(main.get()).videoPlayList("""[{"id":"456","title":"Mål 2","imageUrl":"","duration":"0:04"},{"id":"789","title":"Mål 3","imageUrl":"","duration":"10:00"}]""")
        showControls(main.get(), waitForPlaying(main.get())) // PlayerScreen reports its controls shown to the page
        // The RecyclerView binds rows only during layout, so the test polls until the first row's
        // holder exists before counting items.
        val playlist = page.requireView().findViewById<RecyclerView>(R.id.playListRecyclerView)
        waitFor("playlist") { playlist.findViewHolderForAdapterPosition(0) != null }
        assertEquals(2, playlist.adapter!!.itemCount)
        // Row 0 is asset 456, the 4-second stream.
        playlist.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        bridge(main.get()).onPushNextContent("789", "Mål 3", url("/next.jpg"), "/video/789/mal-3") // the site's answer to RequestPushNextContent
        waitFor("play 456") { paths("/play/456").isNotEmpty() }
        waitForPlaying(main.get())

        // No touch is needed: the short stream ends within the looper steps, and the next content
        // fragment for 789 appears with the title that onPushNextContent passed.
        val next = waitForNextContent(main.get())
        assertEquals("Mål 3", next.requireView().findViewById<TextView>(R.id.titleTextView).text.toString())
        // The countdown then requests 789 on its own as the looper's clock advances.
        waitFor("play 789") { paths("/play/789").isNotEmpty() }
        waitForPlaying(main.get()).onCloseClicked()
        idle(300)
    }

    @Test
    fun pictureInPictureButtonHandsThePlayingPlayerToTheStandalonePlayerUntilItCloses() {
        // Declares the picture-in-picture feature, so the PiP click takes the path that starts the
        // standalone player.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val (main, fragment) = startAppAndPlay()
        val player = fragment.player!!

        fragment.onPictureInPictureClicked() // what the PiP button in PlayerUI's top row calls
        // The click only starts an intent. Robolectric records it, and the test builds that
        // activity from it below.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(StandalonePlayerActivity::class.java.name, intent.component?.className)
        main.pause() // the standalone player's activity comes over the app's
        // setup takes the activity through create, start and resume.
        val pip = Robolectric.buildActivity(StandalonePlayerActivity::class.java, intent).setup()
        main.stop()
        assertTrue(pip.get().isInPictureInPictureMode)
        // Picture-in-picture mode is reported by hand, because nothing calls this callback on its
        // own here.
        pip.get().onPictureInPictureModeChanged(true, pip.get().resources.configuration) // as the system reports it

        val standalone = pip.get().supportFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment
        // assertSame: the standalone fragment holds the very player object that the page's
        // fragment played, not a new one.
        assertSame(player, standalone.player)
        assertTrue(player.isPip.value && StandalonePlayerActivity.isPipPlaying())
        idle(1_000)
        assertEquals(PlaybackState.PLAYING, player.playbackState.value)
        // The play API was asked for 123 only once, by the page's player.
        assertEquals(1, paths("/play/123").size) // it plays on what it took over, asking for nothing

        pip.pause().stop().destroy() // the picture-in-picture window is closed
        idle(300) // its last Compose frame runs here, not lost to the next test's start
        // Closing the window destroys the handed-over player and clears both of the standalone
        // activity's static flags.
        assertTrue(player.isDestroyed)
        assertFalse(StandalonePlayerActivity.isPipPlaying() || StandalonePlayerActivity.isVisible())
    }

    @Test
    fun floatingVideoFollowsThePageAsItScrollsAndClosesOutOfSight() {
        val main = startApp() // remote config defaults: no sticky video on the start page, invisible video paused
        val container = playFloatingVideo(main.get(), 200f)
        // The container's translationY is the floating y in pixels less one. For example, if 200
        // dp is 400 px, it sits at 399.
        assertEquals(px(200f) - 1, container.translationY)

        webView(main.get()).scrollTo(0, 100)
        // A 100 px scroll moves the container up by the same 100, so it keeps following the
        // player's place in the page.
        assertEquals(px(200f) - 1 - 100, container.translationY)
        assertNotNull(playerFragment(main.get()))

        webView(main.get()).scrollTo(0, 2000)
        idle(300)
        // At 2000 px the player's place is out of sight; after the looper steps, the player
        // fragment has been removed from the page.
        assertNull(playerFragment(main.get()))
    }

    @Test
    fun castThePlayingVideoToAReceiverAndPlayHereAgainWhenTheSessionEnds() {
        servePlays()
        val main = startApp()
        app.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        // The provider publishes a route for a receiver named Altan. It is kept in receiver so the
        // @After removes it from the router, which outlives the test.
        receiver = receiverRoutes(app, "Altan").also { MediaRouter.getInstance(app).addProvider(it) }
        idle(100)
        // The cover URL given here is what the cast load is later checked to carry as its single
        // image.
        bridge(main.get()).setVideoInfo(url("/cover.jpg"), "Målet", "false")
        bridge(main.get()).onPlayVideo("""{"videoId":"123"}""")
        waitForPlaying(main.get())
        val prefs = Prefs(app)
        // The local player saves its position in Prefs while it plays. The cast hand-over starts
        // from that saved value, so the test waits until it is above zero.
        waitFor("position saved") { prefs.getPosition("123") > 0 }

        // The cast framework lists the receiver's route; choosing it (as the cast button's chooser does) connects
        MediaRouter.getInstance(app).routes.single { it.name == "route Altan" }.select()
        idle(300)

        // The page hands the video over at the position it had reached, and shows its cover
        val session = CastContext.getSharedInstance(app).sessionManager.currentCastSession!!
        val load = session.remoteMediaClient.loadRequest
        assertEquals("Altan", session.castDevice.friendlyName)
        assertEquals("123", load.mediaInfo.contentId)
        assertEquals("Match", load.mediaInfo.metadata.getString(MediaMetadata.KEY_TITLE))
        assertEquals(url("/cover.jpg"), load.mediaInfo.metadata.images.single().url.toString())
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, load.mediaInfo.streamType)
        assertEquals(prefs.getPosition("123").toLong(), load.currentTime)
        assertEquals(1, load.mediaInfo.customData.getJSONArray("viewedAdBlocks").length())
        // Once the video is handed to the receiver, the page's local player fragment is gone.
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))
        // The page is asked by JavaScript to restore its cover image, since the player has left
        // the page.
        assertTrue(shadowOf(webView(main.get())).lastEvaluatedJavascript.contains("RestoreCoverImage"))

        // While casting, the page's next video goes to the receiver too
        bridge(main.get()).onPlayVideo("""{"videoId":"456"}""")
        idle(300)
        // The receiver's current media becomes 456, and no local player fragment comes back.
        assertEquals("456", session.remoteMediaClient.mediaInfo.contentId)
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))

        // The cast notification opens the expanded controls; the session ends there, saving the receiver's position
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val controlsIntent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ExpandedControlsActivity::class.java.name, controlsIntent.component!!.className)
        main.pause()
        val controls = Robolectric.buildActivity(ExpandedControlsActivity::class.java, controlsIntent).setup()
        // Seeking the receiver to 95 s and then ending the session stores 95000 ms as 456's
        // position in Prefs. The assert right after shows this happens before endCurrentSession
        // returns.
        session.remoteMediaClient.seek(MediaSeekOptions.Builder().setPosition(95_000).build())
        CastContext.getSharedInstance(app).sessionManager.endCurrentSession(true)
        assertEquals(95_000, prefs.getPosition("456"))
        controls.pause().stop().destroy()
        // The main activity is resumed only after the controls activity is gone, as when returning
        // to the app.
        main.resume()
        idle(300)

        // The page's next play call plays here again
        bridge(main.get()).onPlayVideo("""{"videoId":"123"}""")
        waitForPlaying(main.get())
    }

    // The receiver's media route; the media router outlives the test, so it goes after
    private var receiver: MediaRouteProvider? = null

    @After
    fun removeReceiver() {
        // Runs even when a test never added a receiver, and then does nothing.
        receiver?.let { MediaRouter.getInstance(app).removeProvider(it) }
    }
}

/** The app from its start, pointed at one local server, with the page's bridge; shared by the video job and rules tests. */
internal abstract class VideoAppTest : PlayerServerTestBase() {

    @Before
    fun pointTheAppHere() {
        // Runs before each test, so the consent SDK reads its configuration from the local server
        // rather than its own.
        OTPublishersHeadlessSDK.setServerUrl(url("/consent"))
        routes["/consent"] = { MockResponse().setBody(CONSENT_CONFIG) }
        PlayerConfigurationProvider.playbackServiceUrl = url("/")
        PlayerConfigurationProvider.freeWheelBaseUrl = url("/ad/g/1")
        // The npaw host is given as host and port without a scheme, unlike the other URLs.
        PlayerConfigurationProvider.npawHost = "${server.hostName}:${server.port}"
        PlayerConfigurationProvider.dnsFallbackLookupUrl = ""
        // This static flag would otherwise carry over from a previous test in the same process.
        SponsorSplashActivity.hasBeenVisible = false
    }

    /**
     * Set by startApp so that reset can find the pages still open. It is null when a test never
     * started the app.
     */
    private var main: ActivityController<Activity>? = null

    @After
    fun reset() {
        // a player left playing would outlive the test: it is closed as its close button closes it
        main?.let { pages(it.get()).filter { p -> p.isResumed }.forEach { p -> (p.childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment?)?.onCloseClicked() } }
        // The looper steps let the close and the player's release run before the next test starts,
        // and before the consent server URL is cleared.
        idle(300)
        OTPublishersHeadlessSDK.setServerUrl(null)
    }

    /** The play API answers each asset with the 10-minute stream, [short] (if any) with a 4-second one. */
    protected fun servePlays(short: String? = null) {
        // The manifest URL is chosen per request. With short = "456", a request for /play/456 gets
        // /short.mpd, and any other play request gets /vod.mpd.
        routes["/play/"] = { r -> MockResponse().setBody(playResponse(""""isLive":false,"isClip":true""", """"manifestUrl":"${url(if (short != null && r.path!!.startsWith("/play/$short")) "/short.mpd" else "/vod.mpd")}","isStitched":false""")) }
        // The short manifest is the VOD manifest with its ISO 8601 duration PT600S, 600 seconds,
        // replaced by PT4S.
        routes["/short.mpd"] = { MockResponse().setBody(VOD_MPD.replace("PT600S", "PT4S")) }
    }

    /** From the app's start, the page's onPlayVideo of an asset, until its player plays. */
    protected fun startAppAndPlay(): Pair<ActivityController<Activity>, BonnierPlayerFragment> {
        servePlays()
        val main = startApp()
        bridge(main.get()).onPlayVideo("""{"videoId":"123"}""")
        return main to waitForPlaying(main.get())
    }

    protected fun startApp(): ActivityController<Activity> {
        // The splash's static flags are cleared so a previous test's splash does not count as done
        // or visible.
        SplashActivity.isDone = false
        SplashActivity.isVisible = false
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // The main activity starts other activities; the recorded starts are drained until the
        // splash's intent, and any others are dropped.
        val splashIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == SplashActivity::class.java.name }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup()
        // The splash either finishes on its own or shows the consent dialog. If the dialog is
        // showing, its positive button accepts.
        waitFor("consent") { splash.get().isFinishing || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        waitFor("splash done") { splash.get().isFinishing }
        splash.pause().stop().destroy()
        // Pausing and resuming the main activity stands in for its return to the foreground after
        // the splash is destroyed.
        main.pause().resume()
        idle(500)
        return main.also { this.main = it }
    }

    /**
     * Moves the main looper's clock 100 ms at a time, with a short real sleep between slices so
     * work on other threads can post back. For example, idle(250) runs two slices, 200 ms, and
     * anything under 100 runs none.
     */
    protected fun idle(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(10)
    }

    /**
     * single: exactly one page must be resumed and visible to the user; none or two throw.
     */
    protected fun page(activity: Activity) = pages(activity).single { it.isResumed && it.userVisibleHint }

    /**
     * A page may be a top-level fragment or a child of one, so each fragment is taken with its
     * children.
     */
    private fun pages(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<PlayerPage>()

    /**
     * The bridge is the object the page registered with its web view under the name Android_JS;
     * the tests call its methods as the site's script would.
     */
    protected fun bridge(activity: Activity) = shadowOf(webView(activity)).getJavascriptInterface("Android_JS") as NativeBridge

    protected fun webView(activity: Activity) = views(page(activity).requireView()).filterIsInstance<HtmlWebView>().single()

    protected fun playerFragment(activity: Activity) =
        page(activity).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment?

    /** The site's floating play call (the player floats in the page at [yDp]); returns the page's player container. */
    protected fun playFloatingVideo(activity: Activity, yDp: Float): View {
        servePlays()
        // The floating flag and yPosition, in dp, make the player sit in the page at yDp instead
        // of full screen.
        bridge(activity).onPlayVideo("""{"videoId":"123","useFloatingVideo":true,"yPosition":$yDp,"updatedPositionScript":"document.getElementById(%27player%27).offsetTop"}""")
        waitForPlayer(activity)
        return page(activity).requireView().findViewById(R.id.videoPlayerContainer)
    }

    protected fun px(dp: Float) = app.dpToPx(dp)

    /**
     * Polls until the page's player fragment exists and is resumed. A fragment that exists but is
     * not yet resumed keeps the wait going.
     */
    protected fun waitForPlayer(activity: Activity): BonnierPlayerFragment {
        var fragment: BonnierPlayerFragment? = null
        waitFor("player fragment") {
            fragment = playerFragment(activity)
            fragment?.isResumed == true
        }
        return fragment!!
    }

    protected fun waitForPlaying(activity: Activity): BonnierPlayerFragment {
        val fragment = waitForPlayer(activity)
        // The player may still be null while the fragment starts, so the check is null-safe.
        waitFor("playing") { fragment.player?.playbackState?.value == PlaybackState.PLAYING }
        return fragment
    }

    protected fun waitForNextContent(activity: Activity): NextContentFragment {
        var fragment: NextContentFragment? = null
        waitFor("next content") {
            // The first resumed NextContentFragment among the page's child fragments.
            fragment = page(activity).childFragmentManager.fragments.filterIsInstance<NextContentFragment>().firstOrNull { it.isResumed }
            fragment != null
        }
        return fragment!!
    }

    /** The first node that [label] names in the activity's and its latest dialog's compose windows (merged as TalkBack reads them), with its compose view. */
    protected fun node(activity: Activity, label: String): Pair<View, SemanticsNode>? {
        // Flattens the semantics tree depth first, with each parent before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // Compose roots are searched in the activity's window and the latest dialog's window. A
        // node matches when label is among its content descriptions or its texts, so both a
        // described icon and a text button can be found.
        return listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.window?.decorView).flatMap { views(it) }
            .filterIsInstance<ViewRootForTest>().flatMap { root -> all(root.semanticsOwner.rootSemanticsNode).map { root.view to it } }
            .firstOrNull { (_, n) -> label in n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } + n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
    }

    /** Taps the node that [label] names with a finger. */
    protected fun tap(activity: Activity, label: String) {
        val (view, found) = node(activity, label)!!
        // boundsInRoot is in the pixels of the compose root's view, so pressing that view at the
        // center hits the node.
        val (x, y) = found.boundsInRoot.center
        press(view, x, y)
    }

    /** A finger down and up at [x], [y] of [root]. */
    protected fun press(root: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // Down and up share one down time and are 50 ms apart, which is a tap rather than a long
        // press.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The looper steps that follow let the click's work run before the caller checks the
        // result.
        idle(500)
    }

    /**
     * Reports the first frame as ExoPlayer does (the test stream has only subtitles), so PlayerScreen shows its
     * controls; Robolectric draws nothing, so the compose views are laid out here, as a draw would lay them out.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    protected fun showControls(activity: Activity, fragment: BonnierPlayerFragment) {
        (fragment.player as LocalPlayerImpl).reportFirstFrame()
        idle(300)
        // Each compose root is laid out, which sets the node bounds that tap and node rely on.
        views(activity.window.decorView).filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
    }

    /**
     * Collects the whole view tree depth first, with the view itself before its descendants.
     */
    protected fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private companion object {
        // The consent SDK's configuration, served at /consent by pointTheAppHere.
        const val CONSENT_CONFIG = """{"version": "3", "groups": [
            {"id": "C0001", "name": "Nödvändiga", "alwaysActive": true},
            {"id": "C0004", "name": "Annonser", "purposes": [1, 2, 3, 4], "vendors": [2]}],
          "tcf": {"gdprApplies": true, "cmpId": 28, "cmpVersion": 1, "vendorListVersion": 80, "policyVersion": 4,
            "publisherCC": "SE"}, "gpp": {"sections": [], "categoryIds": {}, "general": {}}}"""
    }
}
