/*
 * Adapts the WebView CookieManager to java.net.CookieStore, so that the java.net.CookieManager
 * installed by CookieHelper shares cookies with WebViews. add renders a cookie with
 * CookieHelper.convertToText and stores it under a host-only http URI, and get parses WebKit's
 * cookie string entry by entry. Removal rewrites the cookie with the "deleteMe" value that
 * CookieHelper.getCookie skips. Every CookieStore method here is synchronized on the instance.
 */
package se.tv4.common.cookies

import android.webkit.CookieManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException
import java.util.Collections
import okhttp3.Request
import org.apache.commons.lang.StringUtils
import timber.log.Timber

class WebkitCookieStoreProxy : CookieStore {

    private var debugLogging = false
    /**
     * Set on the first report of broken cookies, so this instance sends Crashlytics at most one
     * such report.
     */
    private var notifiedOncePerSession = false

    @Synchronized
    override fun add(newUri: URI?, cookie: HttpCookie?) {
        if (cookie == null) {
            throw NullPointerException("cookie == null")
        }

        val uri = cookiesUri(newUri)
        val cookieString = CookieHelper.convertToText(cookie)
        if (debugLogging) {
            Timber.d("add - uri: %s, cookie: %s", uri, cookieString)
        }
        CookieManager.getInstance().setCookie(uri.toString(), cookieString)
    }

    @Synchronized
    override fun get(uri: URI?): List<HttpCookie> {
        if (uri == null) {
            throw NullPointerException("uri == null")
        }

        val cookieString = CookieManager.getInstance().getCookie(uri.toString())
        // A null or empty WebKit result gives an empty unmodifiable list.
        if (StringUtils.isEmpty(cookieString)) {
            return Collections.unmodifiableList(ArrayList<HttpCookie>())
        }

        if (debugLogging) {
            Timber.d("get - uri: %s, cookie: %s", uri.toString(), cookieString)
        }
        return Collections.unmodifiableList(validateCookieHeaders(cookieString))
    }

    /**
     * Parses the cookie string returned by the WebKit cookie manager, skipping entries
     * that fail to parse and reporting them once per session.
     */
    private fun validateCookieHeaders(cookiesString: String): List<HttpCookie> {
        val cookiesReturnList = ArrayList<HttpCookie>()
        val brokenCookieStrings = ArrayList<String>()
        val requestBuilder = Request.Builder()
                .url("https://www.sports-channel.example")

        // WebKit returns text such as "a=1; b=2", and splitting on ";" gives one name=value text
        // per cookie.
        val cookieStrings = cookiesString.split(";".toRegex()).dropLastWhile({ it.isEmpty() })

        cookieStrings.forEach {
            try {
                HttpCookie.parse(it).forEach {
                    // OkHttp's header call throws for names or values with characters not allowed
                    // in headers, so such a cookie lands in the catch and is not returned; the
                    // builder is never built.
                    requestBuilder.header(it.name, it.value)
                    cookiesReturnList.add(it)
                }
            } catch (e: Throwable) {
                if (!it.contains("OptanonAlertBoxClosed", true)) {
                    // Parse failures of OptanonAlertBoxClosed are not reported as broken.
                    brokenCookieStrings.add(it)
                }
                // Logs the whole cookie string, once for each entry that fails.
                Timber.e(e, "Failed to parse cookie string: %s", cookiesString)
            }
        }

        if (brokenCookieStrings.isNotEmpty() && !notifiedOncePerSession) {
            notifiedOncePerSession = true
            val message = "Broken cookies: $brokenCookieStrings, for cookieString: $cookiesString"
            Timber.e(message)
            FirebaseCrashlytics.getInstance().recordException(Exception(message))
        }

        return cookiesReturnList
    }

    @Synchronized
    override fun getCookies(): List<HttpCookie> {
        Timber.e("getCookies - Calling unsupported method")
        return Collections.unmodifiableList(ArrayList<HttpCookie>())
    }

    @Synchronized
    override fun getURIs(): List<URI> {
        Timber.e("getURIs - Calling unsupported method")
        return Collections.unmodifiableList(ArrayList<URI>())
    }

    @Synchronized
    override fun remove(uri: URI, cookie: HttpCookie?): Boolean {
        if (cookie == null) {
            return false
        }
        if (debugLogging) {
            Timber.d("remove")
        }
        // Through add, convertToText writes this as Max-Age=0 with the value deleteMe, under the
        // same host-only URI as the original.
        cookie.maxAge = 0
        cookie.value = "deleteMe"
        this.add(uri, cookie)
        return true
    }

    @Synchronized
    override fun removeAll(): Boolean {
        if (debugLogging) {
            Timber.d("removeAll")
        }
        // Clears every WebKit cookie, including ones not added through this store.
        CookieManager.getInstance().removeAllCookie()
        return true
    }

    /**
     * WebKit Cookie Manager is based around URLs, and not URIs, so URI Schemes should be ignored
     *
     * @param uri uri with at least a valid host
     * @return "http" URI containing only the host of [uri]
     */
    private fun cookiesUri(uri: URI?): URI? {
        if (uri == null) {
            return null
        }
        try {
            return URI("http", uri.host, null, null)
        } catch (exception: URISyntaxException) {
            // Should not happen
        }

        // Reached only if building the http URI throws; the caller's URI is then used unchanged.
        return uri
    }
}
