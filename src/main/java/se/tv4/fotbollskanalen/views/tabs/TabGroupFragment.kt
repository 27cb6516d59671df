/*
 * Keeps one tab's stack of pages in a child fragment container. onViewCreated adds the base page
 * once, set replaces it, add and addPopup push pages onto the child back stack and hide the page
 * below, and pop and clear unwind that stack. The fragment's own user-visible hint is passed down
 * so that the top, unhidden page carries it and any page it hides is set to false. Page ids come
 * from the view model's counter, which outlives the view. The URL in the arguments is updated by
 * set, so a view made later starts from the newest base page.
 */
package se.tv4.fotbollskanalen.views.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import dagger.hilt.android.AndroidEntryPoint
import se.tv4.fotbollskanalen.databinding.FragmentTabGroupBinding
import se.tv4.fotbollskanalen.views.page.PageBaseFragment
import se.tv4.fotbollskanalen.views.page.PlayerPage

/**
 * A tab's stack of pages: the base page of the tab's URL, and the pages opened over it, each on the back stack.
 * Only the top page is visible to the user, and only while the tab is.
 */
@AndroidEntryPoint(Fragment::class)
class TabGroupFragment : Hilt_TabGroupFragment() {
    /**
     * Scoped to this fragment, so nextPageId keeps counting across view recreation. The base page
     * built in onViewCreated takes id 0, and pages from the counter start at 1.
     */
    private val model: TabGroupViewModel by viewModels()
    /**
     * Stays NO_ID until onCreateView runs, which is why set and push return early while there is
     * no view.
     */
    private var containerId = View.NO_ID

    /**
     * Looked up again on each read, so a tab replaced through TabsSingleton.set is used by the
     * next page created. It throws if the arguments are missing.
     */
    private val tabItem: TabItem
        get() = TabsSingleton.getByIndex(requireArguments().getInt(ARG_TAB_INDEX))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTabGroupBinding.inflate(inflater, container, false)
        containerId = binding.container.id
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores its own pages. Only an empty
        // container gets a base page; otherwise a second base page would be stacked over the
        // restored one.
        if (childFragmentManager.findFragmentById(containerId) == null) {
            val page = PlayerPage.newBasePage(requireArguments().getString(ARG_URL)!!, tabItem, 0)
            page.userVisibleHint = userVisibleHint
            // Not put on the back stack, so pop and clear can never remove the base page.
            // commitNow adds it before this method returns.
            childFragmentManager.beginTransaction().add(containerId, page).commitNow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before the fragment is added there are no child pages to reach. Pages created later take
        // the hint when they are built.
        if (isAdded) last()?.userVisibleHint = isVisibleToUser
    }

    /** Makes [url] the tab's base page, dropping the pages over it. */
    fun set(url: String) {
        // Stored before the view check, so when no view exists yet, onViewCreated builds the base
        // page from this URL later.
        requireArguments().putString(ARG_URL, url)
        if (view == null) return
        // Pops every pushed page, so replace swaps out only the base page.
        clear()
        val page = PlayerPage.newBasePage(url, tabItem, model.nextPageId++)
        page.userVisibleHint = userVisibleHint
        // Kept off the back stack, so the new page becomes the bottom of the stack. The
        // AllowingStateLoss form lets it run even after state has been saved.
        childFragmentManager.beginTransaction().replace(containerId, page).commitNowAllowingStateLoss()
    }

    fun add(url: String) = push(PlayerPage.newTopPage(url, tabItem, model.nextPageId++))

    fun addPopup(url: String) = push(PlayerPage.newPopupPage(url, tabItem, model.nextPageId++))

    fun pop() {
        // popBackStackImmediate returns false when the back stack is empty. On success, the page
        // it shows again is the one that takes the tab's hint.
        if (childFragmentManager.popBackStackImmediate()) last()?.userVisibleHint = userVisibleHint
    }

    fun clear() {
        // A null name with INCLUSIVE pops every entry. The base page remains because it was never
        // on the back stack.
        if (childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            last()?.userVisibleHint = userVisibleHint
        }
    }

    /** The top page of the stack. */
    fun last(): PageBaseFragment? =
        childFragmentManager.fragments.lastOrNull { it is PageBaseFragment && !it.isHidden } as PageBaseFragment?

    fun backStackEntryCount(): Int = childFragmentManager.backStackEntryCount

    /**
     * commitAllowingStateLoss only schedules the transaction, so a call to last() straight after
     * push can still return the previous page.
     */
    private fun push(page: PageBaseFragment) {
        if (view == null) return
        val previous = last()
        // The page being covered loses the hint before it is hidden, so only the new page reports
        // itself visible.
        previous?.userVisibleHint = false
        page.userVisibleHint = userVisibleHint
        childFragmentManager.beginTransaction().apply {
            previous?.let { hide(it) }
            add(containerId, page)
            // Lets pop reverse the whole transaction: it removes the page and shows the previous
            // one again.
            addToBackStack(null)
        }.commitAllowingStateLoss()
    }

    companion object {
        private const val ARG_TAB_INDEX = "ARG_TAB_INDEX"
        private const val ARG_URL = "ARG_URL"

        /**
         * Only the tab's index goes into the Bundle; tabItem looks the tab up again from
         * TabsSingleton.
         */
        fun newInstance(tab: TabItem, url: String): TabGroupFragment {
            return TabGroupFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TAB_INDEX, tab.index)
                    putString(ARG_URL, url)
                }
            }
        }
    }
}
