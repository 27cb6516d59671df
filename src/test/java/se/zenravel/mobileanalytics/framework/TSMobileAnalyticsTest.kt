/*
 * Checks that creating the analytics instance sends one view request to a collector served by a
 * MockWebServer, with the cpid and application name as query parameters. Activating cookies on a
 * WebView must then store the request's euid and the panelist-only flag for the collector URL.
 */
package se.zenravel.mobileanalytics.framework

import android.app.Activity
import android.webkit.CookieManager
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TSMobileAnalyticsTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        // The collector URL is set on the class, not on an instance, so it is cleared here;
        // otherwise it would still point at the stopped server in later tests.
        TSMobileAnalytics.setCollectorUrl(null)
        server.shutdown()
    }

    @Test
    fun setupSendsATrackedViewWithTheCpidAndActivateCookiesSetsTheWebViewCookies() {
        val collector = server.url("/sifo").toString()
        TSMobileAnalytics.setCollectorUrl(collector)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        TSMobileAnalytics.createInstance(
            activity,
            TSMobileAnalytics.Builder().apply {
                setCpId("4711")
                setApplicationName("Fotbollskanalen")
                setPanelistTrackingOnly(true)
                setLogPrintsActivated(false)
                setIsWebViewBased(true)
            }.build()
        )
        // takeRequest returns null after 10 s without a request, so the !! fails the test at this
        // line.
        val view = server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!
        assertEquals("/sifo", view.encodedPath)
        assertEquals("4711", view.queryParameter("cp"))
        assertEquals("Fotbollskanalen", view.queryParameter("cat"))

        TSMobileAnalytics.getInstance()?.activateCookies(WebView(activity))
        val cookies = CookieManager.getInstance().getCookie(collector)
        // The test never sets the euid, so it is read from the sent request, and the cookie must
        // carry the same value. The cookie string is the failure message.
        assertTrue(cookies, cookies.contains("euid=${view.queryParameter("euid")}"))
        assertTrue(cookies, cookies.contains("trackPanelistOnly=true"))
    }
}
