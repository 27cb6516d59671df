/*
 * Runs two Robolectric tests on a bare ComponentActivity. The first points the TSMobileAnalytics
 * collector at a MockWebServer, runs SifoAnalyticsTrackerClient.setup, and checks the first
 * request's query and the cookie handed to a WebView. The second drives InAppReview through launch
 * and page counts and install and shown times in Prefs. It reads prefs.ratingShownMs to tell
 * whether a review was asked, where zero means not asked.
 */
package se.tv4.fotbollskanalen.utils

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import se.zenravel.mobileanalytics.framework.TSMobileAnalytics

/** Sifo tracking as the main screen sets it up, and the in-app review's conditions. */
@RunWith(RobolectricTestRunner::class)
class SifoAndReviewTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun sifoTracksTheAppAsAWebViewPanelAppAndGivesThePagesItsCookies() {
        val collector = MockWebServer()
        TSMobileAnalytics.setCollectorUrl(collector.url("/sifo").toString())
        try {
            SifoAnalyticsTrackerClient.setup(activity)
            // The first request to reach the collector is taken as the view, and its euid
            // parameter is what the cookie must carry.
            val view = collector.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!
            assertEquals(listOf("YOUR_SIFO_CPID", "Fotbollskanalen", "1", "1"),
                listOf("cp", "cat", "panelistonly", "webview").map { view.queryParameter(it) })

            SifoAnalyticsTrackerClient.activateCookies(WebView(activity))
            val cookies = CookieManager.getInstance().getCookie(collector.url("/sifo").toString())
            // Passing the cookie string as the message shows what was set when the check fails.
            assertTrue(cookies, cookies.contains("euid=${view.queryParameter("euid")}"))
        } finally {
            // This runs even when an assertion fails, so the collector URL never stays pointed at
            // a server that is shut down.
            TSMobileAnalytics.setCollectorUrl(null)
            collector.shutdown()
        }
    }

    @Test
    fun reviewIsAskedOnceLaunchesPagesAndAgeSufficeAndNotAgainWithinTheInterval() {
        val prefs = Prefs(activity)
        val review = InAppReview.with(activity)
        // Four launches, ten pages and an eight-day-old install are not enough; the fifth
        // monitor() call below tips it.
        repeat(4) { review.monitor() }
        repeat(10) { review.pageOpened() }
        prefs.installDateMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)
        review.showRatingsIfMeetsConditions(activity)
        assertEquals("four launches are too few", 0L, prefs.ratingShownMs)

        review.monitor()
        review.showRatingsIfMeetsConditions(activity)
        val asked = prefs.ratingShownMs
        // A fresh ask stores the current time, checked here to within five seconds.
        assertTrue(System.currentTimeMillis() - asked < 5000)

        // A last ask 119 days back is left alone, while 121 days back brings a new ask. So the
        // interval lies between the two.
        prefs.ratingShownMs = asked - TimeUnit.DAYS.toMillis(119)
        review.showRatingsIfMeetsConditions(activity)
        assertEquals(asked - TimeUnit.DAYS.toMillis(119), prefs.ratingShownMs)
        prefs.ratingShownMs = asked - TimeUnit.DAYS.toMillis(121)
        review.showRatingsIfMeetsConditions(activity)
        assertTrue(prefs.ratingShownMs >= asked)

        // With the counts met, an install six days old still blocks the ask.
        prefs.installDateMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)
        prefs.ratingShownMs = 0L
        review.showRatingsIfMeetsConditions(activity)
        assertEquals("installed less than a week ago", 0L, prefs.ratingShownMs)
    }
}
