package se.tv4.fotbollskanalen.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import se.tv4.fotbollskanalen.views.SplashActivity
import se.tv4.fotbollskanalen.views.SponsorSplashActivity
import se.tv4.fotbollskanalen.views.page.PlayerPage
import se.tv4.fotbollskanalen.widgets.web.HtmlWebView
import se.tv4.fotbollskanalen.widgets.web.NativeBridge
import se.tv4.nordicplayer.player.PlayerServerTestBase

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

    private var main: ActivityController<Activity>? = null

    @After
    fun reset() {
        // a player left playing would outlive the test: it is closed as its close button closes it
        main?.let { (page(it.get()).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment?)?.onCloseClicked() }
        idle(300)
        OTPublishersHeadlessSDK.setServerUrl(null)
    }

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
        return main.also { this.main = it }
    }

    protected fun idle(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(10)
    }

    protected fun page(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<PlayerPage>().single { it.isResumed && it.userVisibleHint }

    protected fun bridge(activity: Activity): NativeBridge {
        val web = views(page(activity).requireView()).filterIsInstance<HtmlWebView>().single()
        return shadowOf(web).getJavascriptInterface("Android_JS") as NativeBridge
    }

    protected fun waitForPlayer(activity: Activity): BonnierPlayerFragment {
        var fragment: BonnierPlayerFragment? = null
        waitFor("player fragment") {
            fragment = page(activity).childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as BonnierPlayerFragment?
            fragment?.isResumed == true
        }
        return fragment!!
    }

    /** The first node that [label] names in the activity's and its latest dialog's compose windows (merged as TalkBack reads them), with its compose view. */
    protected fun node(activity: Activity, label: String): Pair<View, SemanticsNode>? {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.window?.decorView).flatMap { views(it) }
            .filterIsInstance<ViewRootForTest>().flatMap { root -> all(root.semanticsOwner.rootSemanticsNode).map { root.view to it } }
            .firstOrNull { (_, n) -> label in n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } + n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
    }

    /** Taps the node that [label] names with a finger. */
    protected fun tap(activity: Activity, label: String) {
        val (view, found) = node(activity, label)!!
        val (x, y) = found.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(500)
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
