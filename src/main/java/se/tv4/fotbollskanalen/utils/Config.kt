/*
 * Holds one process-wide instance that builds the app's URLs from string resources. initialize
 * must run before instance is read, or lateinit throws. Every host getter rereads resources on
 * each access. When the companion's siteUrl is set, it replaces the resource-built host for url,
 * isHostUrl and getPageUrlWithPath, but not for shareUrl.
 */
package se.tv4.fotbollskanalen.utils

import android.content.Context
import android.net.Uri
import java.net.URLDecoder
import se.tv4.fotbollskanalen.R

class Config private constructor(
    val context: Context,
) {

    val host: String
        get() = siteUrl ?: ("https://" + subDomain + "." + hostName)

    val hostName: String
        get() = context.getString(R.string.hostName)

    val webHost: String
        get() = webSubDomain + "." + hostName

    val mainHost: String
        get() = subDomain + "." + hostName

    val webViewAppCacheDir: String
        get() = context.cacheDir.absolutePath

    private val subDomain: String
        get() = context.getString(R.string.sub_domain)

    private val webSubDomain: String
        get() = context.getString(R.string.web_sub_domain)

    fun url(urlPath: UrlPath): String {
        return host + urlPath.path
    }

    fun url(path: String): String {
        return host + path
    }

    fun isHostUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }

        val urlStartsWith = url.lowercase()
        // This is a plain, case-insensitive prefix test against four bases, so the web and main
        // sub-domains and the bare host name are all accepted.
        return listOfNotNull(host, "https://$webHost", "https://$hostName", "https://$mainHost")
            .map { it.lowercase() }
            .any {
                urlStartsWith.startsWith(it)
            }
    }

    fun shareUrl(path: String?): String? {
        path ?: return null
        val uri = Uri.parse(path)
        // Only the path survives: the input's query and fragment are dropped, and the host is
        // always webHost.
        return "https://" + webHost + uri.path
    }

    fun getPageUrlWithPath(path: String): String {
        // Decoding undoes any percent-encoding in path, including any encoding callers applied
        // before passing it in.
        val decodedPath = URLDecoder.decode(path, "utf-8")
        return this.host + decodedPath
    }

    /** Whether hardware acceleration should be turned off for web views; currently never. */
    fun excludeHwAccForWebview(): Boolean {
        return false
    }

    companion object {
        /** The site's base URL when a run or test points the app at a local stand-in site; unset, the strings name it. */
        var siteUrl: String? = null

        lateinit var instance: Config
            private set

        fun initialize(context: Context) {
            // Keeping the application context means the singleton holds no Activity; a second call
            // replaces instance.
            val applicationContext = context.applicationContext
            instance = Config(applicationContext)
        }
    }
}
