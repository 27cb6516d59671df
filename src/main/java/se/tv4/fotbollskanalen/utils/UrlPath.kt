/*
 * Maps app sections to site path prefixes and matches a URL against them by its path alone, so
 * scheme, host and query are ignored, case is ignored, and a trailing slash makes no difference.
 */
package se.tv4.fotbollskanalen.utils

import android.net.Uri

enum class UrlPath(val path: String) {
    HOME("/"),
    LATEST("/senaste/"),
    FOOTBALL_MATCHES("/matcher/"),
    FOOTBALL_LEAGUE("/liga/"),
    FOOTBALL_TEAM("/lag/"),
    FOOTBALL_PLAYER("/spelare/"),
    VIDEO("/video/"),
    SEARCH("/sok/"),
    VIDEO_REDIRECT("/api/videoredirect/"),
    ARTICLE_REDIRECT("/api/articleredirect/"),
    MY_FEED("/meny/"),
    MY_PROFILE("/profile/"),
    CINT_MMS_DATE_REFRESH("/api/nepamms/popupdate");

    fun equalsUrlPath(url: String?): Boolean {
        return if (!url.isNullOrEmpty()) {
            val urlPath = Uri.parse(url).path
            normalize(path).equals(normalize(urlPath), ignoreCase = true)
        } else {
            false
        }
    }

    /**
     * A URL also matches when its normalized path starts with this entry's normalized path, e.g.
     * "/liga/allsvenskan" is under LIGA's "/liga" and "/anything" is under HOME's "/".
     */
    fun isSubPath(url: String?): Boolean {
        return equalsUrlPath(url) || (
                if (!url.isNullOrEmpty()) {
                    normalize(Uri.parse(url).path).startsWith(normalize(path))
                } else {
                    false
                }
                )
    }

    /**
     * Empty or null paths become "/", and trailing slashes are cut, so "/liga/" and "/liga"
     * compare equal.
     */
    private fun normalize(value: String?): String {
        return if (!value.isNullOrEmpty()) {
            if (value == "/") "/" else value.trimEnd('/')
        } else {
            "/"
        }
    }
}
