package se.tv4.fotbollskanalen.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.extensions.dpToPx
import se.tv4.fotbollskanalen.views.SplashActivity
import se.tv4.fotbollskanalen.views.SponsorSplashActivity
import se.tv4.fotbollskanalen.views.page.PlayerPage
import se.tv4.fotbollskanalen.widgets.web.HtmlWebView
import se.tv4.fotbollskanalen.widgets.web.NativeBridge
import se.tv4.nordicplayer.player.PlayerServerTestBase
import se.tv4.nordicplayer.state.PlaybackState

/**
 * The app from its start (the manifest's Application and launcher activity, through the consent splash), its pages'
 * bridge called as the site calls it, and the player it shows; one local server stands in for the consent server, the
 * play API, the stream, the ad server and the trackers.
 */
internal abstract class AppPlayerTestBase : PlayerServerTestBase() {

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

    protected fun startApp(): ActivityController<Activity> {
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

    protected fun idle(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(10)
    }

    protected fun page(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<PlayerPage>().single { it.isResumed && it.userVisibleHint }

    protected fun bridge(activity: Activity) = shadowOf(webView(activity)).getJavascriptInterface("Android_JS") as NativeBridge

    protected fun webView(activity: Activity) = views(page(activity).requireView()).filterIsInstance<HtmlWebView>().single()

    protected fun playerFragment(activity: Activity) =
        page(activity).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment?

    /** The site's floating play call (the player floats in the page at [yDp]); returns the page's player container. */
    protected fun playFloatingVideo(activity: Activity, yDp: Float): View {
        routes["/play/123"] = { MockResponse().setBody(playResponse(""""isLive":false,"isClip":true""", """"manifestUrl":"${url("/vod.mpd")}","isStitched":false""")) }
        bridge(activity).onPlayVideo("""{"videoId":"123","useFloatingVideo":true,"yPosition":$yDp,"updatedPositionScript":"document.getElementById(%27player%27).offsetTop"}""")
        val fragment = waitForPlayer(activity)
        waitFor("playing") { fragment.player?.playbackState?.value == PlaybackState.PLAYING }
        return page(activity).requireView().findViewById(R.id.videoPlayerContainer)
    }

    protected fun px(dp: Float) = app.dpToPx(dp)

    protected fun waitForPlayer(activity: Activity): BonnierPlayerFragment {
        var fragment: BonnierPlayerFragment? = null
        waitFor("player fragment") {
            fragment = playerFragment(activity)
            fragment?.isResumed == true
        }
        return fragment!!
    }

    protected fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    protected companion object {
        const val CONSENT_CONFIG = """{"version": "3", "groups": [
            {"id": "C0001", "name": "Nödvändiga", "alwaysActive": true},
            {"id": "C0004", "name": "Annonser", "purposes": [1, 2, 3, 4], "vendors": [2]}],
          "tcf": {"gdprApplies": true, "cmpId": 28, "cmpVersion": 1, "vendorListVersion": 80, "policyVersion": 4,
            "publisherCC": "SE"}, "gpp": {"sections": [], "categoryIds": {}, "general": {}}}"""
    }
}
