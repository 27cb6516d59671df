package se.tv4.common.cookies

import android.content.Context
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import java.net.CookieHandler
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import org.apache.commons.lang.StringUtils
import se.tv4.fotbollskanalen.utils.Config
import timber.log.Timber

object CookieHelper {

    val personalizedSectionsCookie: String
        get() = getCookie(Config.instance.host, "fk_favorite_sections")?.value ?: ""

    val personalizedLeaguesCookie: String
        get() = getCookie(Config.instance.host, "fk_favorite_leagues")?.value ?: ""

    val personalizedTeamsCookie: String
        get() = getCookie(Config.instance.host, "fk_favorite_teams")?.value ?: ""

    val personalizedPlayersCookie: String
        get() = getCookie(Config.instance.host, "fk_favorite_players")?.value ?: ""

    val pushEventsCookie: String
        get() = getCookie(Config.instance.host, "fk_push_events")?.value ?: ""

    fun setupCookieManager(context: Context) {
        CookieSyncManager.createInstance(context)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieHandler.setDefault(java.net.CookieManager(WebkitCookieStoreProxy(), CookiePolicy.ACCEPT_ORIGINAL_SERVER))
    }

    /**
     * Removes expired cookies and flushes changes to persistent storage.
     */
    fun syncCookies() {
        Timber.d("syncCookies")
        removeExpiredCookie()
        flush()
    }

    fun startSync() {
        CookieSyncManager.getInstance().startSync()
    }

    fun stopSync() {
        CookieSyncManager.getInstance().stopSync()
    }

    private fun removeExpiredCookie() {
        CookieManager.getInstance().removeExpiredCookie()
    }

    private fun flush() {
        CookieManager.getInstance().flush()
    }

    private fun getCookie(urlString: String, name: String): HttpCookie? {
        val cookieManager = CookieHandler.getDefault() as java.net.CookieManager
        cookieManager.cookieStore.get(URI.create(urlString)).forEach {
            if (StringUtils.equalsIgnoreCase(name, it.name) &&
                !StringUtils.equalsIgnoreCase("deleteMe", it.value)) {
                return it
            }
        }
        return null
    }

    fun setCookie(url: String, name: String, value: String, domain: String, path: String) {
        val cookieManager = CookieHandler.getDefault() as java.net.CookieManager
        val cookie = HttpCookie(name, value)
        cookie.domain = domain
        cookie.path = path
        cookieManager.cookieStore.add(URI.create(url), cookie)
    }

    fun setCookie(url: String, name: String, value: String, path: String, maxAge: Long) {
        val cookieManager = CookieHandler.getDefault() as java.net.CookieManager
        val cookie = HttpCookie(name, value)
        cookie.path = path
        cookie.maxAge = maxAge
        cookieManager.cookieStore.add(URI.create(url), cookie)
    }

    fun setCookie(url: String, name: String, value: String) {
        val cookieManager = CookieHandler.getDefault() as java.net.CookieManager
        val cookie = HttpCookie(name, value)
        cookieManager.cookieStore.add(URI.create(url), cookie)
    }

    /**
     * Logs all cookies stored for the given URI.
     *
     * @param uri The [URI]
     * @throws NullPointerException if `uri == null`
     */
    fun printAllCookies(uri: URI?) {
        if (uri == null) {
            throw NullPointerException("uri == null")
        }

        val cookieManager = CookieHandler.getDefault() as java.net.CookieManager
        val httpCookies = cookieManager.cookieStore[uri]
        Timber.d("Uri: %s", uri.toString())

        httpCookies.forEach {
            Timber.d(convertToText(it))
        }
    }

    /**
     * Returns a `String` representation of an [HttpCookie] that can be used in an HTTP Cookie
     * header. In general, the string will be of the form: "NAME=VALUE; Path=xxxx;
     * Domain=yyyy" with any missing field left out.
     *
     * @param httpCookie The [HttpCookie].
     * @return A Cookie header `String`.
     */
    fun convertToText(httpCookie: HttpCookie): String {
        val stringBuilder = StringBuilder()

        // name
        stringBuilder.append(httpCookie.name)
        stringBuilder.append("=")

        // value
        stringBuilder.append(httpCookie.value)

        // path
        appendAttribute(stringBuilder, "Path", httpCookie.path)

        // domain
        appendAttribute(stringBuilder, "Domain", httpCookie.domain)

        // portlist
        appendAttribute(stringBuilder, "Port", httpCookie.portlist)

        // version
        if (httpCookie.version > 0) {
            appendAttribute(stringBuilder, "Version", httpCookie.version.toString())
        }

        // discard
        if (httpCookie.discard) {
            stringBuilder.append("; Discard")
        }

        // secure
        if (httpCookie.secure) {
            stringBuilder.append("; Secure")
        }

        // comment
        appendAttribute(stringBuilder, "Comment", httpCookie.comment)

        // commentURL
        appendAttribute(stringBuilder, "CommentURL", httpCookie.commentURL)

        // maxAge
        if (httpCookie.maxAge >= 0) {
            appendAttribute(stringBuilder, "Max-Age", httpCookie.maxAge.toString())
        }

        return stringBuilder.toString()
    }

    /**
     * Appends a name-value pair of attribute to a StringBuilder that is to be converted to a cookie string.
     *
     * @param builder The [StringBuilder].
     * @param name The name.
     * @param value The value.
     */
    private fun appendAttribute(builder: StringBuilder?, name: String, value: String?) {
        if (value == null || builder == null) {
            return
        }

        val separator = "; "
        builder.append(separator)
        builder.append(name)
        builder.append("=")
        builder.append(value)
    }
}
