/*
 * Decides when a page fragment is really shown to the user by combining the user-visible hint with
 * onResume and onPause, and reports each change as one onPageEnter or onPageExit for subclasses.
 * isPageVisible guards both directions, so repeated triggers from the hint and the lifecycle give
 * a single enter and a single exit. A hint change to false exits with tabChanged true, while a
 * pause exits with tabChanged false. Subclasses fill in the abstract page operations.
 */
package se.tv4.fotbollskanalen.views.page

import android.os.Bundle
import se.tv4.common.fragment.BaseFragment
import se.tv4.fotbollskanalen.views.tabs.TabItem
import timber.log.Timber

abstract class PageBaseFragment : BaseFragment() {
    var tabItem: TabItem? = null

    /**
     * Changed only by showPage, hidePage and the restore in onCreate; subclasses can read it but
     * not set it.
     */
    protected var isPageVisible = false
        private set

    protected var pageId = 0

    /**
     * Set by onLeavingApp, passed to the next onPageExit and then cleared, so it affects one exit
     * only; if the page is not visible at that point the flag stays set until a later exit.
     */
    private var isLeavingApp = false

    companion object {
        private const val PAGE_VISIBLE_STATE_KEY = "pageVisibleState"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A page restored as visible gets no fresh onPageEnter in the following onResume, because
        // showPage skips pages already marked visible.
        isPageVisible = savedInstanceState?.getBoolean(PAGE_VISIBLE_STATE_KEY, false) ?: false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hint changes that arrive before the fragment is resumed are ignored here; onResume later
        // shows the page if the hint is true by then.
        if (!isAdded || !isResumed)
            return

        // The inherited orientation flag turns one hint change into a no-op and is cleared here,
        // while onResume and onPause only skip without clearing it.
        if (isOrientationChanged) {
            isOrientationChanged = false
            return
        }

        Timber.d("%s: setUserVisibleHint - isVisibleToUser: %s", pageName, isVisibleToUser)
        if (isVisibleToUser) {
            showPage()
        } else {
            hidePage(true)
        }
    }

    private fun showPage() {
        if (userVisibleHint && !isPageVisible) {
            isPageVisible = true
            onPageEnter()
        }
    }

    private fun hidePage(tabChanged: Boolean) {
        if (isPageVisible) {
            isPageVisible = false
            onPageExit(tabChanged, isLeavingApp)
            isLeavingApp = false
        }
    }

    override fun onResume() {
        Timber.d("%s: onResume - isVisibleToUser: %s", pageName, userVisibleHint)
        super.onResume()

        if (isOrientationChanged) {
            return
        }

        showPage()
    }

    override fun onStop() {
        Timber.d("%s: onStop", pageName)
        super.onStop()
    }

    override fun onPause() {
        Timber.d("%s: onPause", pageName)
        super.onPause()
        if (isOrientationChanged) {
            return
        }

        hidePage(false)
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        bundle.putBoolean(PAGE_VISIBLE_STATE_KEY, isPageVisible)
        super.onSaveInstanceState(bundle)
    }

    /******************************************************
     * CHILDREN
     *******************************************************/
    abstract fun loadPage()

    abstract fun loadUrl(url: String?)

    abstract val isHamburgerMenuOpened: Boolean

    abstract fun isArticle(): Boolean

    abstract val isPopupWindowsVisible: Boolean

    abstract fun isPopup(): Boolean

    abstract val isBasePage: Boolean

    abstract val isFullscreenEnabled: Boolean

    abstract fun isRefreshEnabled(): Boolean

    abstract val startUrl: String

    abstract fun updateFontSize()

    abstract fun mobileNavigationClick(component: String, label: String)

    abstract fun scrollToTop()

    abstract fun onVolumeChanged()

    abstract fun reauthenticate()

    abstract fun closePopupWindows()

    abstract fun globalSearchInput(text: String)

    abstract fun onNewPageOpened()

    abstract fun share()

    open val isPlayingVideo: Boolean get() = false

    /******************************************************
     * SHARED BETWEEN ALL PAGES.
     *******************************************************/

    val pageName: String
        get() {
            val t = tabItem?.title ?: ""
            // For example, a tab titled Home with pageId 3 gives Home[3]; with no tab item the
            // result is [3].
            return t.plus("[").plus(pageId).plus("]")
        }

    open fun playNextContentCancelled() {}
    open fun playNextContentNow() {}


    open fun goBack(){
        Timber.d("%s: goBack", pageName)
    }

    fun onLeavingApp() {
        isLeavingApp = true
    }

    /**
     * Notify page that it was entered.
     */
    protected open fun onPageEnter() {
        Timber.d("%s: onPageEnter", pageName)
    }

    /**
     * Notify page that it was exited.
     */
    protected open fun onPageExit(tabChanged: Boolean, isLeavingApp: Boolean) {
        Timber.d("%s: onPageExit - tabChanged: %s", pageName, tabChanged)
    }

    open fun canGoBack(): Boolean {
        return false
    }
}
