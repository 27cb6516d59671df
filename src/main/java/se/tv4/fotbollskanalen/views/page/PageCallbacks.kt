/*
 * Declares the events a page reports to its host: popup opened or closed, load completed, page
 * entered, requests to open a new page, landscape visibility changes, fullscreen closing and
 * toolbar refresh.
 */
package se.tv4.fotbollskanalen.views.page

import se.tv4.fotbollskanalen.views.tabs.TabItem

interface PageCallbacks {
    fun onPagePopupViewOpened()
    fun onPagePopupViewClosed()

    fun onPageLoadCompleted(
        tab: TabItem?,
        url: String
    )

    fun onPageEnter(
        tab: TabItem?,
        page: PageBaseFragment,
        isBasePage: Boolean
    )

    fun onPageShouldOpenNewPage(
        tab: TabItem?,
        url: String,
        popup: Boolean,
        page: PageBaseFragment
    )
            : Boolean

    fun onPageSystemVisibilityChanged(page: PageBaseFragment, isLandscape: Boolean)

    fun onPageCloseFullscreen(tab: Int)

    fun onRefreshToolbar()
}
