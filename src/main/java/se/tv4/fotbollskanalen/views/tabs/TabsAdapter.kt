package se.tv4.fotbollskanalen.views.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import se.tv4.fotbollskanalen.utils.Config

/**
 * One [TabGroupFragment] per tab, starting at the site URL of the tab's path. Only the shown tab's group is told it
 * is visible to the user, which its pages follow.
 */
class TabsAdapter(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    private val config: Config,
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getCount(): Int = TabsSingleton.count

    override fun getItem(position: Int): Fragment {
        val tab = TabsSingleton.getByIndex(position)
        return TabGroupFragment.newInstance(tab, config.url(tab.path))
    }

    /** The tab's group once the pager has made it (FragmentPagerAdapter's tag for the item). */
    fun getFragment(tab: TabItem): TabGroupFragment? =
        fragmentManager.findFragmentByTag("android:switcher:$containerId:${tab.index}") as TabGroupFragment?
}
