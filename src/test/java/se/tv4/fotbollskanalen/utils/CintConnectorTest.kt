/*
 * Tests CintConnector.checkAndConnect against a MockWebServer that stands in for the site and
 * answers the popup-date request. A fake custom tabs service, reached through the shadow package
 * manager, records every URL the connector asks the browser to pre-load. setUp points
 * Config.siteUrl at the mock server, registers the fake browser, binds the helper and idles the
 * main looper so the custom tabs connection exists before any check runs. Each check enqueues one
 * JSON reply, waits for the request, then returns what was pre-loaded.
 */
package se.tv4.fotbollskanalen.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.common.customtabs.CustomTabActivityHelper
import se.tv4.fotbollskanalen.jobservices.goOnline

/** The Cint survey: the site's popup date decides when the survey page is pre-loaded in the browser's custom tab. */
@RunWith(RobolectricTestRunner::class)
class CintConnectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val site = MockWebServer()
    private val prefs = Prefs(context)
    /**
     * mayLaunchUrl writes to this list while the test thread clears and copies it, so a
     * thread-safe list is used.
     */
    private val preloaded = CopyOnWriteArrayList<Uri>()
    private val helper = CustomTabActivityHelper()

    /** The device's browser: its custom tabs service keeps the URLs it is asked to pre-load. */
    private val browser = object : CustomTabsService() {
        override fun warmup(flags: Long) = true
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(token: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: List<Bundle>?) =
            preloaded.add(url!!)
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(token: CustomTabsSessionToken, bundle: Bundle?) = false
        override fun requestPostMessageChannel(token: CustomTabsSessionToken, origin: Uri) = false
        override fun postMessage(token: CustomTabsSessionToken, message: String, extras: Bundle?) = CustomTabsService.RESULT_FAILURE_DISALLOWED
        override fun validateRelationship(token: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
        override fun receiveFile(token: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
    }

    @Before
    fun setUp() {
        // site.url("") ends in a slash, and trimming it leaves only the scheme, host and port for
        // Config.siteUrl.
        Config.siteUrl = site.url("").toString().trimEnd('/')
        val pm = shadowOf(context.packageManager)
        val page = ComponentName("org.browser", "org.browser.Page")
        pm.addActivityIfNotPresent(page)
        // The package gets an activity for http VIEW intents and a service for the custom tabs
        // connection action, so the custom tabs lookup can find it as a browser.
        pm.addIntentFilterForActivity(page, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
        val tabs = ComponentName("org.browser", "org.browser.Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // Binding to the Tabs component hands back the in-process fake's binder, so the helper's
        // calls land in browser.
        shadowOf(context).setComponentNameAndServiceForBindService(tabs, browser.onBind(Intent()))
        helper.bindCustomTabsService(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Idling runs the pending connection callbacks before the test body starts.
        shadowOf(Looper.getMainLooper()).idle()
        prefs.adId = "38400000-8cf0-11bd-b23e-10b96e40000d"
        goOnline(context)
    }

    @After
    fun tearDown() {
        // Resets the shared setting so later tests don't use this test's server, which is shut
        // down next.
        Config.siteUrl = null
        site.shutdown()
    }

    private fun checkAndConnect(popupDate: String): List<Uri> {
        preloaded.clear()
        site.enqueue(MockResponse().setBody("""{"popup_display_date":"$popupDate"}"""))
        CintConnector.checkAndConnect(context, helper)
        // takeRequest waits up to ten seconds and returns null on timeout, which the !! turns into
        // a failure. The assertion also pins the endpoint path.
        assertEquals("/api/nepamms/popupdate", site.takeRequest(10, TimeUnit.SECONDS)!!.path)
        // The pre-load follows the response and is not awaited, so the pause gives it time to
        // reach the fake service before the list is copied.
        Thread.sleep(300)
        return preloaded.toList()
    }

    @Test
    fun firstCheckPreloadsTheSurveyWithTheMd5OfTheAdvertisingId() {
        // With no stored visit, even an empty popup date leads to exactly one pre-load, and
        // single() fails on zero or several.
        val survey = checkAndConnect("").single()
        assertEquals("/nepa-mms/nepa-popup/", survey.path)
        assertEquals(Md5.hash(prefs.adId!!), survey.getQueryParameter("auid"))
        assertEquals(site.url("/").host, survey.host)
    }

    @Test
    fun laterChecksPreloadOnlyOnceThePopupDateAfterTheLastVisitHasCome() {
        val day = TimeUnit.DAYS.toMillis(1)
        val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", TV4LocaleUtils.formatLocale)
        // The last visit is ten days ago. A popup date twenty days ago is older than that, and
        // tomorrow's date has not come, so neither pre-loads. Yesterday is after the visit and
        // already past, so that one does.
        prefs.cintTrackingDateConnected = System.currentTimeMillis() - 10 * day
        assertEquals(0, checkAndConnect(format.format(System.currentTimeMillis() - 20 * day)).size)
        assertEquals(0, checkAndConnect(format.format(System.currentTimeMillis() + day)).size)
        assertEquals(1, checkAndConnect(format.format(System.currentTimeMillis() - day)).size)
        // the visit is noted: the same date doesn't bring the survey again
        assertEquals(0, checkAndConnect(format.format(System.currentTimeMillis() - day)).size)
    }
}
