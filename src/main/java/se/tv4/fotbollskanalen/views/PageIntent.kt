/*
 * Turns an incoming deep link or https intent into one of three page kinds and builds the web URL
 * to open for it. parse accepts only the app's own scheme or "https". Hosts "play", "article" and
 * "path" with exactly one path segment give a video, an article or a site path. Any other URI that
 * has a host or a path is treated as a site path. Since the fields have private setters, only
 * parse fills them, and getPageUrl maps the result to a redirect URL with the id, to the host plus
 * the path, or to the home URL.
 */
package se.tv4.fotbollskanalen.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.apache.commons.lang.StringUtils
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.UrlPath
import timber.log.Timber

class PageIntent {
    enum class Type {
        PLAY, ARTICLE, LINK, UNKNOWN
    }

    var type = Type.UNKNOWN
        private set
    private var videoId = ""
    private var articleId = ""
    private var urlPath = ""

    /**
     * For example, an ARTICLE with articleId "123" yields the ARTICLE_REDIRECT URL followed by
     * "123". A PageIntent built directly stays UNKNOWN and yields the home URL.
     */
    fun getPageUrl(): String? {
        return when (type) {
            Type.ARTICLE -> Config.instance.url(UrlPath.ARTICLE_REDIRECT) + articleId
            Type.PLAY -> Config.instance.url(UrlPath.VIDEO_REDIRECT) + videoId
            // Leading slashes were stripped from urlPath in parse, so only this one slash
            // separates host and path.
            Type.LINK -> Config.instance.host + "/" + urlPath
            else -> Config.instance.url(UrlPath.HOME)
        }
    }

    companion object {

        private const val SCHEME_PLAY = "play"
        private const val SCHEME_ARTICLE = "article"
        private const val SCHEME_PATH = "path"

        private fun getScheme(context: Context): String {
            return context.getString(R.string.scheme)
        }

        /**
         * Compares ignoring case; a null intent or null data gives a null scheme, which matches
         * neither value.
         */
        private fun isSupported(context: Context, intent: Intent?): Boolean {
            val isSupported =
                StringUtils.equalsIgnoreCase(intent?.data?.scheme, getScheme(context)) ||
                        StringUtils.equalsIgnoreCase(intent?.data?.scheme, "https")
            if (isSupported) {
                Timber.d("Intent isSupported=true")
                return true
            } else {
                Timber.d("Intent isSupported=false")
                return false
            }
        }

        fun parse(context: Context, intent: Intent?): PageIntent? {
            Timber.d("Got intent with scheme: %s", intent?.data?.scheme)
            if (!isSupported(context, intent)) return null
            val uri = intent?.data ?: return null
            // For an app-scheme link like "<scheme>://play/abc", the host is "play" and the single
            // segment "abc" becomes the id.
            val segments = uri.pathSegments ?: ArrayList()
            // A link with more than one segment, such as "play/a/b", skips the named branches and
            // falls through to the generic path branch.
            if (StringUtils.equalsIgnoreCase(uri.host, SCHEME_PLAY) && segments.size == 1) {
                val pageIntent = PageIntent()
                pageIntent.type = Type.PLAY
                pageIntent.videoId = segments[0]
                return pageIntent
            } else if (StringUtils.equalsIgnoreCase(uri.host, SCHEME_ARTICLE) && segments.size == 1) {
                val pageIntent = PageIntent()
                pageIntent.type = Type.ARTICLE
                pageIntent.articleId = segments[0]
                return pageIntent
            } else if (StringUtils.equalsIgnoreCase(uri.host, SCHEME_PATH) && segments.size == 1) {
                val pageIntent = PageIntent()
                pageIntent.type = Type.LINK
                pageIntent.urlPath = StringUtils.stripStart(segments[0], "/")
                return pageIntent
            } else if (!(StringUtils.isEmpty(uri.host) && StringUtils.isEmpty(uri.path)) && (StringUtils.equalsIgnoreCase(uri.scheme, getScheme(context)) ||
                        StringUtils.equalsIgnoreCase(uri.scheme, "https"))
            ) {
                // For https, scheme and authority are both dropped, leaving only path, query and
                // fragment. For the app scheme, only the scheme is dropped, so its host becomes
                // the first path part. For example, "<scheme>://lag/aik" becomes "//lag/aik" and
                // then "lag/aik" after stripping and percent-decoding.
                val urlUri = if (StringUtils.equalsIgnoreCase(uri.scheme, "https")) {
                    uri.buildUpon().authority(null).scheme(null).build()
                } else {
                    uri.buildUpon().scheme(null).build()
                }
                val pageIntent = PageIntent()
                pageIntent.type = Type.LINK
                pageIntent.urlPath = StringUtils.stripStart(Uri.decode(urlUri.toString()), "/")
                return pageIntent
            }
            // Anything else, such as a URI with neither host nor path, is rejected.
            return null
        }
    }
}
