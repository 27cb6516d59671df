package se.tv4.fotbollskanalen.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import android.preference.PreferenceManager
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.views.SplashActivity
import se.tv4.fotbollskanalen.views.SponsorSplashActivity
import se.tv4.fotbollskanalen.views.cast.ExpandedControlsActivity
import se.tv4.fotbollskanalen.views.page.PlayerPage
import se.tv4.fotbollskanalen.widgets.web.HtmlWebView
import se.tv4.fotbollskanalen.widgets.web.NativeBridge
import se.tv4.nordicplayer.player.PlayerServerTestBase
import se.tv4.nordicplayer.state.PlaybackState

/**
 * The app's video jobs, each from the app's start (the manifest's Application and launcher activity, through the
 * consent splash), the page's bridge called as the site calls it; one local server stands in for the consent server,
 * the play API, the stream, the ad server and the trackers.
 */
internal class VideoJobsTest : PlayerServerTestBase() {

    @Before
    fun pointTheAppHere() {
        OTPublishersHeadlessSDK.setServerUrl(url("/consent"))
        routes["/consent"] = { MockResponse().setBody(CONSENT_CONFIG) }
        PlayerConfigurationProvider.playbackServiceUrl = url("/")
        PlayerConfigurationProvider.freeWheelBaseUrl = url("/ad/g/1")
        PlayerConfigurationProvider.npawHost = "${server.hostName}:${server.port}"
        PlayerConfigurationProvider.dnsFallbackLookupUrl = ""
        SponsorSplashActivity.hasBeenVisible = false
    }

    @After
    fun reset() = OTPublishersHeadlessSDK.setServerUrl(null)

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
    fun castThePlayingVideoToAReceiverAndPlayHereAgainWhenTheSessionEnds() {
        routes["/play/123"] = { MockResponse().setBody(playResponse(""""isLive":false,"isClip":true""", """"manifestUrl":"${url("/vod.mpd")}","isStitched":false""")) }
        val main = startApp()
        publishReceiver("Altan")
        bridge(main.get()).setVideoInfo(url("/cover.jpg"), "Målet", "false")
        bridge(main.get()).onPlayVideo("""{"videoId":"123"}""")
        val player = waitForPlayer(main.get())
        waitFor("ready") { player.player?.playbackState?.value == PlaybackState.PLAYING }
        player.player!!.play() // the player's play button: a video the user starts from the page starts paused
        val prefs = Prefs(app)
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
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))
        val web = views(page(main.get()).requireView()).filterIsInstance<HtmlWebView>().single()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("RestoreCoverImage"))

        // While casting, the page's next video goes to the receiver too
        bridge(main.get()).onPlayVideo("""{"videoId":"456"}""")
        idle(300)
        assertEquals("456", session.remoteMediaClient.mediaInfo.contentId)
        assertNull(page(main.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG))

        // The cast notification opens the expanded controls; the session ends there, saving the receiver's position
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val controlsIntent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ExpandedControlsActivity::class.java.name, controlsIntent.component!!.className)
        main.pause()
        val controls = Robolectric.buildActivity(ExpandedControlsActivity::class.java, controlsIntent).setup()
        session.remoteMediaClient.seek(MediaSeekOptions.Builder().setPosition(95_000).build())
        CastContext.getSharedInstance(app).sessionManager.endCurrentSession(true)
        assertEquals(95_000, prefs.getPosition("456"))
        controls.pause().stop().destroy()
        main.resume()
        idle(300)

        // The page's next play call plays here again
        bridge(main.get()).onPlayVideo("""{"videoId":"123"}""")
        val local = waitForPlayer(main.get())
        waitFor("local playback") { local.player?.playbackState?.value == PlaybackState.PLAYING }
    }

    // A receiver's media route as the cast framework publishes it; the media router outlives the test, so it goes after
    private val receivers = mutableListOf<MediaRouteProvider>()

    private fun publishReceiver(name: String) {
        app.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        receivers += object : MediaRouteProvider(app) {
            override fun onCreateRouteController(routeId: String) = object : RouteController() {}
        }.apply {
            descriptor = MediaRouteProviderDescriptor.Builder().addRoute(
                MediaRouteDescriptor.Builder("r-$name", "route $name")
                    .addControlFilter(IntentFilter().apply { addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) })
                    .setExtras(Bundle().apply {
                        putString("com.google.android.gms.cast.CastDevice.id", "dev-$name")
                        putString("com.google.android.gms.cast.CastDevice.friendlyName", name)
                    })
                    .build(),
            ).build()
            MediaRouter.getInstance(app).addProvider(this)
        }
        idle(100)
    }

    @After
    fun removeReceivers() = receivers.forEach { MediaRouter.getInstance(app).removeProvider(it) }

    private fun startApp(): ActivityController<Activity> {
        SplashActivity.isDone = false
        SplashActivity.isVisible = false
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        val splashIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == SplashActivity::class.java.name }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup()
        waitFor("consent") { splash.get().isFinishing || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        waitFor("splash done") { splash.get().isFinishing }
        splash.pause().stop().destroy()
        main.pause().resume()
        idle(500)
        return main
    }

    private fun idle(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(10)
    }

    private fun page(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<PlayerPage>().single { it.isResumed && it.userVisibleHint }

    private fun bridge(activity: Activity): NativeBridge {
        val web = views(page(activity).requireView()).filterIsInstance<HtmlWebView>().single()
        return shadowOf(web).getJavascriptInterface("Android_JS") as NativeBridge
    }

    private fun waitForPlayer(activity: Activity): BonnierPlayerFragment {
        var fragment: BonnierPlayerFragment? = null
        waitFor("player fragment") {
            fragment = page(activity).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment?
            fragment?.isResumed == true
        }
        return fragment!!
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private companion object {
        const val CONSENT_CONFIG = """{"version": "3", "groups": [
            {"id": "C0001", "name": "Nödvändiga", "alwaysActive": true},
            {"id": "C0004", "name": "Annonser", "purposes": [1, 2, 3, 4], "vendors": [2]}],
          "tcf": {"gdprApplies": true, "cmpId": 28, "cmpVersion": 1, "vendorListVersion": 80, "policyVersion": 4,
            "publisherCC": "SE"}, "gpp": {"sections": [], "categoryIds": {}, "general": {}}}"""
    }
}
