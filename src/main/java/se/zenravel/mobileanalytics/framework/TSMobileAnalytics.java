/*
 * Builds a tracker from Builder values. createInstance then fills in the collector URL and a
 * device ID kept in SharedPreferences, stores the tracker as the static instance and sends one
 * tracking request on a background thread. setCollectorUrl must run before createInstance to take
 * effect, since the collector is read only there. activateCookies needs createInstance to have run
 * first, or it sets cookies with a null collector and device ID.
 */
package se.zenravel.mobileanalytics.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Sifo (Kantar) panel tracking. {@link #createInstance} sets the tracker up and sends the application's start as a
 * tracked view to the collector; in a web-view based app the pages track themselves, and
 * {@link #activateCookies(WebView)} gives the WebView the cookies that tie their tracking to this app and device.
 */
public final class TSMobileAnalytics {
    private static final String TAG = "TSMobileAnalytics";

    /**
     * Set by createInstance. getInstance returns null until then, and a later createInstance
     * replaces it.
     */
    private static TSMobileAnalytics instance;
    private static String collectorUrl;

    private final String cpId;
    private final String applicationName;
    private final boolean panelistTrackingOnly;
    private final boolean logPrintsActivated;
    private final boolean webViewBased;
    /**
     * collector and deviceId are left unset by the constructor and filled in by createInstance.
     */
    private String collector;
    private String deviceId;

    private TSMobileAnalytics(Builder builder) {
        cpId = builder.cpId;
        applicationName = builder.applicationName;
        panelistTrackingOnly = builder.panelistTrackingOnly;
        logPrintsActivated = builder.logPrintsActivated;
        webViewBased = builder.webViewBased;
    }

    /** The collector of tracked views; unset, the string resource ts_collector_url names it. */
    public static void setCollectorUrl(String url) {
        collectorUrl = url;
    }

    /** Sets the tracker up for the app and sends the application's start as a tracked view. */
    public static TSMobileAnalytics createInstance(Context context, TSMobileAnalytics analytics) {
        // A URL set through setCollectorUrl takes precedence over the string resource.
        analytics.collector = collectorUrl != null ? collectorUrl : context.getString(R.string.ts_collector_url);
        SharedPreferences preferences = context.getSharedPreferences("se.zenravel.mobileanalytics", Context.MODE_PRIVATE);
        // The device ID is stored under "euid" in private preferences and created as a random UUID
        // only when absent. It therefore stays the same across launches until app data is cleared.
        analytics.deviceId = preferences.getString("euid", null);
        if (analytics.deviceId == null) {
            analytics.deviceId = UUID.randomUUID().toString();
            // apply writes asynchronously. The ID is already in the field, so the request below
            // does not depend on the write.
            preferences.edit().putString("euid", analytics.deviceId).apply();
        }
        instance = analytics;
        // The application name doubles as the category of this start view.
        analytics.sendTag(analytics.applicationName);
        return analytics;
    }

    public static TSMobileAnalytics getInstance() {
        return instance;
    }

    /** Lets the WebView's pages send their tracking with this app's and device's cookies. */
    public void activateCookies(WebView webView) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        // The three cookies are scoped to the collector URL with path /. They carry the same
        // device ID, app name and panelist flag as sendTag's query, though the flag is written
        // true/false here and 1/0 there.
        cookies.setCookie(collector, "euid=" + deviceId + "; path=/");
        cookies.setCookie(collector, "appname=" + Uri.encode(applicationName) + "; path=/");
        cookies.setCookie(collector, "trackPanelistOnly=" + panelistTrackingOnly + "; path=/");
        log("Cookies activated for " + collector);
    }

    private void sendTag(String category) {
        // appendQueryParameter URL-encodes each value. Booleans go out as 1 or 0, so
        // panelistTrackingOnly false and webViewBased true give panelistonly=0 and webview=1.
        String url = Uri.parse(collector).buildUpon()
                .appendQueryParameter("cp", cpId)
                .appendQueryParameter("cat", category)
                .appendQueryParameter("appname", applicationName)
                .appendQueryParameter("euid", deviceId)
                .appendQueryParameter("panelistonly", panelistTrackingOnly ? "1" : "0")
                .appendQueryParameter("webview", webViewBased ? "1" : "0").build().toString();
        // The request runs on a new plain thread so a caller on the main thread is not blocked.
        // Nothing is retried, and a failure is only logged.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode is what sends the GET request and waits for the reply.
                log("Tracked view " + category + ": HTTP " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                log("Tracked view " + category + " not sent: " + e.getMessage());
            }
        }).start();
    }

    private void log(String message) {
        // Messages reach Logcat only when the builder enabled logging.
        if (logPrintsActivated) {
            Log.d(TAG, message);
        }
    }

    /**
     * Unset strings stay null and booleans false; build checks none of them.
     */
    public static final class Builder {
        private String cpId;
        private String applicationName;
        private boolean panelistTrackingOnly;
        private boolean logPrintsActivated;
        private boolean webViewBased;

        public Builder setCpId(String cpId) {
            this.cpId = cpId;
            return this;
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder setPanelistTrackingOnly(boolean panelistTrackingOnly) {
            this.panelistTrackingOnly = panelistTrackingOnly;
            return this;
        }

        public Builder setLogPrintsActivated(boolean logPrintsActivated) {
            this.logPrintsActivated = logPrintsActivated;
            return this;
        }

        public Builder setIsWebViewBased(boolean webViewBased) {
            this.webViewBased = webViewBased;
            return this;
        }

        public TSMobileAnalytics build() {
            return new TSMobileAnalytics(this);
        }
    }
}
