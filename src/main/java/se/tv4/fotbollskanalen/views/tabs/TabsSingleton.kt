package se.tv4.fotbollskanalen.views.tabs

import android.graphics.drawable.Drawable
import se.tv4.fotbollskanalen.utils.UrlPath

/**
 * The five tabs of the bottom navigation, as the menu names them until Remote Config sets others, with the icons
 * downloaded for them and the section each "more" tab shows.
 */
object TabsSingleton {
    private val tabs = mutableListOf(
        TabItem(0, UrlPath.HOME.path, "Start", null, null),
        TabItem(1, UrlPath.LATEST.path, "Senaste", null, null),
        TabItem(2, UrlPath.FOOTBALL_MATCHES.path, "Matcher", null, null),
        TabItem(3, UrlPath.MY_FEED.path, "Min feed", null, null),
        TabItem(
            4, UrlPath.VIDEO.path, "Mer", null,
            listOf(TabBarItemModel(0, "Video", "", UrlPath.VIDEO.path), TabBarItemModel(1, "Min profil", "", UrlPath.MY_PROFILE.path)),
        ),
    )
    private val cachedIcons = HashMap<TabBarItemModel, Drawable>()
    private val currentMoreTabs = HashMap<Int, TabBarItemModel>()

    val count: Int
        get() = tabs.size

    fun getByIndex(index: Int): TabItem = tabs[index]

    /** The tab with that title, or the first tab when none has it. */
    fun getByTitle(title: String): TabItem = tabs.firstOrNull { it.title == title } ?: tabs[0]

    fun set(index: Int, tab: TabItem) {
        tabs[index] = tab
    }

    fun getCachedIcon(tab: TabBarItemModel): Drawable? = cachedIcons[tab]

    fun setCachedIcon(tab: TabBarItemModel, icon: Drawable) {
        cachedIcons[tab] = icon
    }

    fun getCurrentMoreTab(tab: TabItem): TabBarItemModel? = currentMoreTabs[tab.index]

    fun setCurrentMoreTab(tab: TabItem, moreTab: TabBarItemModel) {
        currentMoreTabs[tab.index] = moreTab
    }
}
