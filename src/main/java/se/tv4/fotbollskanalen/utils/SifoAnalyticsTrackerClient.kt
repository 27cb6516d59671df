/*
 * Creates the TSMobileAnalytics instance with this app's identifiers and lets a WebView share its
 * cookies. setup must run before activateCookies can do anything, because activateCookies fetches
 * the instance created there. activateCookies does nothing when either the WebView or the instance
 * is null.
 */
package se.tv4.fotbollskanalen.utils

import android.webkit.WebView
import androidx.activity.ComponentActivity
import se.zenravel.mobileanalytics.framework.TSMobileAnalytics
import timber.log.Timber

object SifoAnalyticsTrackerClient {
    private const val SIFO_CPID = "YOUR_SIFO_CPID"
    private const val SIFO_APPLICATION_NAME = "Fotbollskanalen"

    fun setup(activity: ComponentActivity) {
        val isDebug = DebugUtils.appIsInDebugMode(activity)
        // Any exception from building or creating the instance is logged and swallowed, so the
        // caller continues without a tracker.
        try {
            TSMobileAnalytics.createInstance(
                activity,
                TSMobileAnalytics.Builder().apply {
                    setCpId(SIFO_CPID)
                    setApplicationName(SIFO_APPLICATION_NAME)
                    setPanelistTrackingOnly(true)
                    // Library log output is enabled only in debug builds.
                    setLogPrintsActivated(isDebug)
                    setIsWebViewBased(true)
                }.build()
            )
            Timber.d("Enabled, debug mode: %s", isDebug)
        } catch (e: Exception) {
            Timber.e(e, "Failed to setup sifo analytics tracker!")
        }
    }

    fun activateCookies(webView: WebView?) {
        try {
            // Failures here are also only logged, never rethrown.
            webView?.let { TSMobileAnalytics.getInstance()?.activateCookies(it) }
        } catch (e: Exception) {
            Timber.e(e, "Failed to activate cookies for sifo!")
        }
    }
}
