package se.tv4.fotbollskanalen.views.tabs

import android.net.Uri

/**
 * A tab of the bottom navigation: the site path its base page shows and, for the "more" tab, the sections its popup
 * menu offers.
 */
class TabItem(
    val index: Int,
    val path: String,
    val title: String,
    val icon: String?,
    moreTabs: List<TabBarItemModel>?,
) {
    val moreTabs: List<TabBarItemModel> = moreTabs ?: emptyList()

    /** A tab with more tabs opens the more menu instead of a page. */
    val triggerMoreMenu: Boolean
        get() = moreTabs.isNotEmpty()

    fun equalsPath(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return normalize(path).equals(normalize(Uri.parse(url).path), ignoreCase = true)
    }

    private fun normalize(value: String?): String =
        if (value.isNullOrEmpty() || value == "/") "/" else value.trimEnd('/')
}
