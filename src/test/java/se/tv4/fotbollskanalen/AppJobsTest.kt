/*
 * Robolectric tests that start the app the way the launcher does and follow each user-facing job:
 * the tabs, the consent dialog, the sponsor splash, deep links, the page's JavaScript bridge and
 * the toolbar. startApp is the shared path. It queues a consent configuration on the
 * MockWebServer, resets the splash flags and builds the launcher activity. It then runs the splash
 * that activity starts until the splash finishes or shows the consent dialog, answers the dialog
 * and resumes the main activity. Assertions mostly read which URL each shown web view last loaded.
 * startedActivities drains Robolectric's started-activity queue, and idle or idleFor must run
 * between an action and its check.
 */
package se.tv4.fotbollskanalen

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.hilt.work.HiltWorkerFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.views.DeepLinkActivity
import se.tv4.fotbollskanalen.views.SplashActivity
import se.tv4.fotbollskanalen.views.SponsorSplashActivity
import se.tv4.fotbollskanalen.views.main.MainActivity
import se.tv4.fotbollskanalen.widgets.web.HtmlWebView
import se.tv4.fotbollskanalen.widgets.web.NativeBridge

/**
 * The app's jobs, each from its start: the Application from the manifest, then the manifest's launcher activity
 * through its lifecycle, over the consent server stand-in (MockWebServer).
 */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The application instance built from the manifest. The first test checks its class and its
     * WorkManager worker factory.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A fresh server for each test instance: setUp starts it and tearDown shuts it down.
     */
    private val consentServer = MockWebServer()
    /**
     * The base of every URL the web views are expected to load, and the host Config must report.
     */
    private val host = "https://127.0.0.1"

    @Before
    fun setUp() {
        consentServer.start()
        // Points the consent SDK at the local server before any app start, so each startApp
        // consent request is answered from the server's queue.
        OTPublishersHeadlessSDK.setServerUrl(consentServer.url("/consent").toString())
        // Reset so that no sponsor splash counts as already shown when a test begins.
        SponsorSplashActivity.hasBeenVisible = false
    }

    @After
    fun tearDown() {
        // Cleared before the server stops, so the SDK no longer holds this test's server URL.
        OTPublishersHeadlessSDK.setServerUrl(null)
        consentServer.shutdown()
    }

    @Test
    fun appStartsOnTheMainScreenWithItsTabs() {
        // A default launch, with consent accepted.
        val main = startApp()
        val activity = main.get()
        assertTrue(context is FBKApplication)
        assertTrue((context as FBKApplication).workManagerConfiguration.workerFactory is HiltWorkerFactory)
        assertEquals(host, Config.instance.host)
        val notifications = context.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(context.getString(R.string.football_news_channel_id)))
        assertEquals("svenskaSpelSplashEnabled", Firebase.remoteConfig.getString("splash_screen_key"))

        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu
        assertEquals(listOf("Start", "Senaste", "Matcher", "Min feed", "Mer"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        // Only the start page's web view is shown, and it has loaded the host root.
        assertEquals(listOf("$host/"), loadedUrls(activity))
        // Prints a readable summary of the main screen to the test output. No assertion reads it.
        println(describe(activity))

        // Selecting a tab loads that tab's page in the shown web view.
        select(activity, R.id.tab_latest)
        assertEquals(listOf("$host/senaste/"), loadedUrls(activity))

        // The More tab opens a popup of buttons instead of a page.
        select(activity, R.id.tab_more)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        val items = buttons(popup.contentView)
        assertEquals(listOf("Video", "Min profil"), items.map { it.text.toString() })
        // Clicking the second entry closes the popup and loads the profile page.
        items[1].performClick()
        idle()
        assertFalse(popup.isShowing)
        assertEquals(listOf("$host/profile/"), loadedUrls(activity))
    }


    @Test
    fun consentSplashAsksOnceAndKeepsTheChoice() {
        // Declines the consent dialog instead of accepting it.
        val main = startApp(accept = false)
        assertTrue(bannerShown)
        assertTrue(SplashActivity.isDone)
        // Even after a decline the SDK no longer asks for the banner, and the app still reaches
        // the start page.
        assertFalse(OTPublishersHeadlessSDK(context).shouldShowBanner())
        assertFalse(main.get().isFinishing)
        assertEquals(listOf("$host/"), loadedUrls(main.get()))

        // A second start within the same test must not show the dialog again.
        main.pause().stop().destroy()
        startApp()
        assertFalse(bannerShown)
    }

    @Test
    fun sponsorSplashShowsForItsTimeAndNotAgainWithinTheInterval() {
        // A 2-second launch time and a 3600-second interval, so one splash shows and a resume
        // within the hour shows none.
        Firebase.remoteConfig.setRemoteValues(
            mapOf("svenskaSpelSplashEnabled" to true, "sponsorSplashLaunchTimeSeconds" to 2, "sponsorSplashIntervalSeconds" to 3600),
        )
        val main = startApp()
        // The main activity starts the sponsor splash. Its intent is taken from the queue and the
        // activity is built by hand.
        val intent = startedActivities().single { it.component?.className == SponsorSplashActivity::class.java.name }
        val sponsor = Robolectric.buildActivity(SponsorSplashActivity::class.java, intent).setup()
        // With the flag on, the image layout is shown and the text view is absent.
        assertNotNull(sponsor.get().findViewById<View>(R.id.sponsorBetssonImageView))
        assertNull(sponsor.get().findViewById<View>(R.id.sponsorTextView))
        // Advances the looper clock. At 1900 ms the 2-second launch time has not passed, and after
        // another 200 ms (2100 ms in all) it has, so the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900))
        assertFalse(sponsor.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertTrue(sponsor.get().isFinishing)
        sponsor.pause().stop().destroy()

        // Stopping and restarting main within the interval must start no new sponsor splash.
        main.pause().stop()
        main.start().resume()
        idle()
        assertTrue(startedActivities().none { it.component?.className == SponsorSplashActivity::class.java.name })

        // A dynamic splash given as JSON. hasBeenVisible is reset so a splash may show again, and
        // its title and message are expected in the two text views.
        Firebase.remoteConfig.setRemoteValues(
            mapOf("sponsorSplashLaunchTimeSeconds" to 2, "dynamicSplash" to
                """{"key":"kampanj","enabled":true,"title":"I samarbete med","message":"Kampanj","imageUrl":"http://127.0.0.1:1/k.png"}"""),
        )
        SponsorSplashActivity.hasBeenVisible = false
        main.pause().resume()
        idle()
        val dynamic = Robolectric.buildActivity(SponsorSplashActivity::class.java, startedActivities().last { it.component?.className == SponsorSplashActivity::class.java.name }).setup().get()
        assertEquals("I samarbete med", dynamic.findViewById<android.widget.TextView>(R.id.sponsoredByTextView).text)
        assertEquals("Kampanj", dynamic.findViewById<android.widget.TextView>(R.id.sponsorTextView).text)
    }

    @Test
    fun deepLinksOpenTheirPagesFromAColdStartAndWhileRunning() {
        // The deep link activity forwards to MainActivity, and that forwarded intent then starts
        // the app.
        val link = Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("fotbollskanalen://article/42"))).setup()
        val toMain = shadowOf(link.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        val main = startApp(toMain)
        // article/42 opens the article redirect page for id 42.
        assertEquals(listOf("$host/api/articleredirect/42"), loadedUrls(main.get()))

        // A site URL delivered to the running activity loads the same path on the host.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/lag/aik/"))).pause().resume()
        idle()
        assertEquals(listOf("$host/lag/aik/"), loadedUrls(main.get()))

        // After two back presses, a link with only the scheme returns to the start page.
        main.get().onBackPressed()
        main.get().onBackPressed()
        idle()
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fotbollskanalen://"))).pause().resume()
        idle()
        assertEquals(listOf("$host/"), loadedUrls(main.get()))
    }

    @Test
    fun pageBridgeCallsChangeAccountPagesAndConsent() {
        val main = startApp()
        val page = currentPage(main.get())
        // The bridge object registered under Android_JS, called directly as the page's script
        // would call it.
        val bridge = shadowOf(page).getJavascriptInterface("Android_JS") as NativeBridge
        // The account JSON is stored in Prefs, and the avartarName key is the one expected in
        // avatarName.
        bridge.accountStatusUpdated("""{"userId":"u1","bbrToken":"t1","avartarName":"Zlatan","genericAds":true}""")
        idle()
        assertEquals("u1", Prefs(context).userId)
        assertEquals("Zlatan", Prefs(context).avatarName)

        bridge.onPushNotificationStateRequested()
        idle()
        // The push-state request is answered by evaluating JavaScript on the page.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("SetPushNotificationState"))

        bridge.consentSettings()
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        bridge.onSyncCookies()
        // Advancing the clock four seconds lets the delayed cookie sync run. After that, a
        // broadcast whose action ends in USER_REFRESH is expected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action?.endsWith("USER_REFRESH") == true })

        // A link inside the page is handled in the app and loads in the shown web view. Back then
        // returns to the start page.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://127.0.0.1/artikel/7/")
        idle()
        assertEquals(listOf("$host/artikel/7/"), loadedUrls(main.get()))
        main.get().onBackPressed()
        idle()
        assertEquals(listOf("$host/"), loadedUrls(main.get()))
    }

    @Test
    fun toolbarSearchesSharesAndSetsTheTextSize() {
        val main = startApp()
        val activity = main.get() as MainActivity
        // Toolbar items come from the live options menu; see lastItem.
        activity.onOptionsItemSelected(lastItem(activity, R.id.searchButton))
        idle()
        assertEquals(listOf("$host/sok/"), loadedUrls(activity))
        // A search intent with a query fills the search view instead of loading a page.
        main.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zlatan")).pause().resume()
        idle()
        assertEquals("zlatan", (lastItem(activity, R.id.searchButton).actionView as androidx.appcompat.widget.SearchView).query.toString())

        activity.onOptionsItemSelected(lastItem(activity, R.id.myProfileButton))
        idle()
        assertEquals(listOf("$host/profile/"), loadedUrls(activity))

        val page = currentPage(activity)
        (shadowOf(page).getJavascriptInterface("Android_JS") as NativeBridge).onPassSharingInfo("Profil", "$host/profile/")
        idle()
        // Once the page has passed its sharing info, the share button starts a chooser whose
        // wrapped intent carries the shared URL.
        activity.onOptionsItemSelected(lastItem(activity, R.id.shareButton))
        val share = startedActivities().last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("$host/profile/", share.getStringExtra(Intent.EXTRA_TEXT))

        // A text size choice of 1f is expected to give 140 percent, stored in Prefs and applied as
        // the page's textZoom.
        se.tv4.fotbollskanalen.views.main.SelectTextSizeControlCallbackImpl(activity).selectTextSizeChanged(1f)
        assertEquals(140, Prefs(context).fontSizePercentage)
        assertEquals(140, page.settings.textZoom)
    }

    /**
     * Set by startApp to whether its consent dialog was showing.
     */
    private var bannerShown = false

    /**
     * Pulls intents until the queue returns null. Each intent is consumed, so a later call sees
     * only starts made after this one.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    /**
     * Launches as the home screen would, or with a given intent whose component names the activity
     * class to build.
     */
    private fun startApp(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!, accept: Boolean = true): ActivityController<Activity> {
        // Queued before anything starts, so this start's consent request finds a response waiting.
        consentServer.enqueue(MockResponse().setBody(CONSENT_CONFIG))
        // Both splash flags are reset so this start runs its splash again.
        SplashActivity.isDone = false
        SplashActivity.isVisible = false
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(launcher, intent).setup()
        // The launcher activity starts the splash. Its intent is taken from the queue and the
        // activity is built by hand.
        val splashIntent = startedActivities().first { it.component?.className == SplashActivity::class.java.name }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup()
        // The consent request goes over a real local socket, so this loop idles and sleeps until
        // the splash finishes or the dialog shows.
        waitUntil { splash.get().isFinishing || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        bannerShown = ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        // Only a showing dialog is answered. The latest dialog may belong to an earlier start in
        // the same test and already be dismissed.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            it.getButton(if (accept) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            idle()
        }
        // Either way the splash must be finishing by now; otherwise the wait ran out.
        assertTrue(splash.get().isFinishing)
        splash.pause().stop().destroy()
        // Pausing and resuming main lets it act on the finished splash.
        main.pause().resume()
        idle()
        return main
    }

    private fun select(activity: Activity, itemId: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = itemId
        idle()
    }

    private fun idle() {
        // Drains the looper's due tasks three times. This never advances the clock, so delayed
        // work needs idleFor.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        // A wall-clock limit of 10 seconds. When it passes, the loop just stops and the caller's
        // own check fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * A depth-first search of the view tree, in child order.
     */
    private fun webViews(view: View): List<HtmlWebView> = when (view) {
        is HtmlWebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The web view of the page on screen. */
    private fun currentPage(activity: Activity) = webViews(activity.window.decorView).single { it.isShown && shadowOf(it).lastLoadedUrl != null }

    /** The toolbar's menu item (the menu is inflated again on each prepare: the last one is the live one). */
    private fun lastItem(activity: Activity, id: Int) = shadowOf(activity).optionsMenu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it) }.last { it.itemId == id }
    }

    /** The URL each shown web view last loaded. */
    private fun loadedUrls(activity: Activity): List<String> =
        webViews(activity.window.decorView).filter { it.isShown }.mapNotNull { shadowOf(it).lastLoadedUrl }

    /**
     * Builds the main screen summary printed by the first test, with the checked tab shown in
     * brackets.
     */
    private fun describe(activity: Activity): String {
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        val toolbar = activity.findViewById<android.widget.TextView>(R.id.toolbarTitle)
        return buildString {
            appendLine("Main screen of ${activity.javaClass.name} (Application ${activity.application.javaClass.name})")
            appendLine("  toolbar: ${toolbar.text}")
            appendLine("  stand-ins: Firebase (analytics, remote config, messaging), Play services (cast, ProviderInstaller, AdvertisingIdClient, in-app review), consent server (MockWebServer), site at ${Config.instance.host} (not served)")
            appendLine("  tabs: " + (0 until tabs.menu.size()).joinToString { tabs.menu.getItem(it).let { i -> if (i.isChecked) "[${i.title}]" else "${i.title}" } })
            webViews(activity.window.decorView).forEach {
                appendLine("  web view ${if (it.isShown) "shown" else "hidden"}: ${shadowOf(it).lastLoadedUrl}")
            }
        }
    }

    companion object {
        /**
         * The body of each consent response, queued once per startApp.
         */
        private const val CONSENT_CONFIG = """{"version": "3", "groups": [
            {"id": "C0001", "name": "Nödvändiga", "alwaysActive": true},
            {"id": "C0004", "name": "Annonser", "purposes": [1, 2, 3, 4], "vendors": [2]}],
          "tcf": {"gdprApplies": true, "cmpId": 28, "cmpVersion": 1, "vendorListVersion": 80, "policyVersion": 4,
            "publisherCC": "SE"}, "gpp": {"sections": [], "categoryIds": {}, "general": {}}}"""
    }
}
