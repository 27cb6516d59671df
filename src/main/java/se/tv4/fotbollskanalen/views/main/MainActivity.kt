/*
 * Runs the app's main screen: a ViewPager of per-tab page groups kept in step with a bottom
 * navigation bar, a toolbar whose menu items change with the page type, and overlays for the
 * more-tabs popup, the text size sheet, the cast connecting notice and a remote-configured system
 * message. Pages report navigation, loading and layout changes through the PageCallbacks methods,
 * which push or pop pages in the current TabGroupFragment and refresh the toolbar and HUD. Toolbar
 * changes go from updateToolbar to mainViewModel.onToolbarAction, come back through the
 * toolbarViewState observer, and end in one of the use*Toolbar methods. Incoming intents become a
 * pending page intent or voice query in onNewIntent and are applied later, once fragments are
 * resumed. The `resumed` flag gates most navigation, and companion flags plus TabsSingleton hold
 * state beyond one activity instance.
 */
package se.tv4.fotbollskanalen.views.main

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.compose.material.MaterialTheme
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK

import dagger.hilt.android.AndroidEntryPoint

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

import javax.inject.Inject

import timber.log.Timber

import se.tv4.common.activity.ActivityBase
import se.tv4.common.cookies.CookieHelper
import se.tv4.common.customtabs.CustomTabActivityHelper
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.account.Account
import se.tv4.fotbollskanalen.cast.CastHelper
import se.tv4.fotbollskanalen.cast.CastSessionManagerAdapter
import se.tv4.fotbollskanalen.databinding.ActivityMainBinding
import se.tv4.fotbollskanalen.jobservices.PushMessageTopicsWorker
import se.tv4.fotbollskanalen.jobservices.WorkScheduler
import se.tv4.fotbollskanalen.onetrust.fetchConsentDataIfNeeded
import se.tv4.fotbollskanalen.player.PlayerConfigurationProvider
import se.tv4.fotbollskanalen.receivers.MyFeedTodayWidget
import se.tv4.fotbollskanalen.utils.CintConnector
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.InAppReview
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.utils.SifoAnalyticsTrackerClient
import se.tv4.fotbollskanalen.utils.UrlPath
import se.tv4.fotbollskanalen.utils.fetchAndActivate
import se.tv4.fotbollskanalen.views.PageIntent
import se.tv4.fotbollskanalen.views.SplashActivity
import se.tv4.fotbollskanalen.views.SponsorSplashActivity
import se.tv4.fotbollskanalen.views.endscreen.NextContentFragment
import se.tv4.fotbollskanalen.views.menus.MorePopupMenu
import se.tv4.fotbollskanalen.views.page.PageBaseFragment
import se.tv4.fotbollskanalen.views.page.PageCallbacks
import se.tv4.fotbollskanalen.views.standaloneplayer.StandalonePlayerActivity
import se.tv4.fotbollskanalen.views.tabs.TabBarItemModel
import se.tv4.fotbollskanalen.views.tabs.TabGroupFragment
import se.tv4.fotbollskanalen.views.tabs.TabItem
import se.tv4.fotbollskanalen.views.tabs.TabsAdapter
import se.tv4.fotbollskanalen.views.tabs.TabsSingleton
import se.tv4.fotbollskanalen.widgets.AvatarView
import se.tv4.fotbollskanalen.widgets.SelectTextSizeControl

/**
 * Hosts the tab pages and receives their callbacks, custom tab connection events and next-content
 * play or cancel events; most methods react to those callbacks or to lifecycle steps.
 */
@AndroidEntryPoint(ActivityBase::class)
class MainActivity : Hilt_MainActivity(),
    PageCallbacks,
    CustomTabActivityHelper.ConnectionCallback,
    NextContentFragment.NextContentCallbacks {

    /**
     * Supplies the starting font size for the text size slider and stores the playback position
     * when a cast session ends; injected during super.onCreate, so it cannot be read before that
     * call.
     */
    @Inject
    lateinit var prefs: Prefs
    /**
     * Read only by updateAvatarIcon to pick the name shown in the toolbar avatar.
     */
    @Inject
    lateinit var account: Account
    /**
     * Started in every onStart and stopped in every onStop, so scheduled work runs only while the
     * activity is visible.
     */
    @Inject
    lateinit var workerScheduler: WorkScheduler

    /**
     * Assigned in onCreate before any view access; every later method reads views through it.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Obtained in onResume, where the cast listeners are attached, and used in onPause to detach
     * them; stays null if CastHelper returns none, and then no listener is registered.
     */
    private var castContext: CastContext? = null
    /**
     * Bound to the custom tabs service in onStart and unbound in onStop; its connection callback
     * points back here and is cleared in onDestroy.
     */
    private var customTabActivityHelper: CustomTabActivityHelper? = null
    /**
     * Set on every onStart and cleared after the first connection, so CintConnector runs at most
     * once per start even if the service reconnects.
     */
    private var enterForegroundForCustomTabs = false

    /**
     * These menu references are replaced each time onPrepareOptionsMenu reinflates the menu; they
     * are null before the first prepare, so the use*Toolbar methods do nothing until then.
     */
    private var profileMenuItem: MenuItem? = null
    private var shareMenuItem: MenuItem? = null
    private var cancelMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    private var fontSizeMenuItem: MenuItem? = null
    /**
     * Remembers the checked bottom navigation item so onPageSelected can uncheck it before
     * checking the item at the new pager position.
     */
    private var prevBottomNavigationItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var avatarView: AvatarView? = null
    /**
     * Tab where goBack last went back; cleared once that tab's base page finishes loading, at
     * which point the rating prompt may appear.
     */
    private var backPressedTab: TabItem? = null

    /**
     * Lives in a ViewModel, so the pending page intent, the sponsor splash flag and the foreground
     * flag survive recreation on rotation.
     */
    private val mainViewModel: MainViewModel by viewModels()

    /**
     * Maps the pager position to the tab model; this relies on TabsSingleton indices matching
     * pager positions.
     */
    private val currentTab: TabItem
        get() = TabsSingleton.getByIndex(binding.viewPager.currentItem)
    /**
     * Null when the adapter has no fragment for the current tab yet, which is why callers use safe
     * calls.
     */
    private val currentTabGroupFragment: TabGroupFragment?
        get() = tabsAdapter.getFragment(currentTab)

    /**
     * Top page of the visible tab group; a null top gives null through the nullable cast, while a
     * top fragment of another type would throw ClassCastException.
     */
    val lastCurrentTabPage: PageBaseFragment?
        get() = currentTabGroupFragment?.last() as PageBaseFragment?

    private val isSearchVisible: Boolean
        get() = UrlPath.SEARCH.equalsUrlPath(lastCurrentTabPage?.startUrl)

    /**
     * Registered as a property so registration happens before the activity starts, as the Activity
     * Result API requires; a denial is only logged and is not retried here.
     */
    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (!it) { Timber.d("notifications is not granted") }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate - orientationChanaged: %s", isOrientationChanged)
        super.onCreate(savedInstanceState)
        Timber.d("onCreate - orientationChanaged: %s", isOrientationChanged)

        // Runs on every creation, including recreations after rotation.
        PlayerConfigurationProvider.setAdvertisingIdOnAppStart(this)

        // The companion flag is shared by the whole process, so only the first MainActivity
        // created in the process opens the splash from here; onResume still shows it later if it
        // is not done.
        if (isFirstCreation) {
            SplashActivity.show(this)
            isFirstCreation = false
        }

        firebaseAnalytics = Firebase.analytics
        // Any orientation other than portrait, including undefined, counts as landscape for the
        // HUD and system message logic.
        isLandscapeOrientation =
            resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT

        // ViewBinding configuration.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup the toolbar.
        setSupportActionBar(binding.toolbar)

        // Title and home affordances start hidden; updateBackNavigation later toggles the up arrow
        // per page.
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(false)
        }

        // Listen for changes to the back stack.
        supportFragmentManager.addOnBackStackChangedListener {
            // Each fragment back stack change recomputes the HUD, since a popup or video page may
            // now be on top.
            onPageHierarchyChanged()
        }

        // Manually call onNewIntent, unless the device was rotated or the main activity was
        // launched from history.
        var launchedFromHistory = false
        // After rotation the pending page intent is still held by the view model, so handling the
        // intent again would open the same page twice; an intent replayed from recents is skipped
        // for the same reason.
        if (!isOrientationChanged) {
            launchedFromHistory = intent != null && 0 != (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            Timber.d("Launched from history: %s", launchedFromHistory)
            if (!launchedFromHistory) {
                onNewIntent(intent)
            }
            // Review monitoring is started only on a fresh creation, not after rotation.
            InAppReview.with(this).monitor()
        } else {
            Timber.d("Skip intent due to orientation change!")
        }

        // Initialize Custom tabs for CINT.
        customTabActivityHelper = CustomTabActivityHelper()
        customTabActivityHelper?.setConnectionCallback(this)

        SifoAnalyticsTrackerClient.setup(this)

        // Tapping home on a tab with pushed pages pops them all; on a tab already at its root it
        // jumps to the first tab. Taps while not resumed are ignored.
        binding.homeButton.setOnClickListener {
            if (resumed) {
                val tabGroupFragment = tabsAdapter.getFragment(currentTab)
                if ((tabGroupFragment?.backStackEntryCount() ?: 0) > 0) {
                    currentTabGroupFragment?.clear()
                } else {
                    binding.viewPager.currentItem = 0
                }
            }
        }

        // Debounces widget refreshes: each change removes the pending runnable and posts it again,
        // so five changes within 3000 ms give one broadcast 3000 ms after the last change.
        mainViewModel.personalizationChangeTime.observe(this) {
            Timber.d("personalizationChangeTime - Refresh my feed widget!")
            handler.removeCallbacks(updateMyFeedWidgetRunnable)
            handler.postDelayed(updateMyFeedWidgetRunnable, WIDGETS_UPDATE_DELAY_MILLIS)
        }

        // Progress drives the bar; from 50 the up arrow is refreshed, and at 100 on the base page
        // of the tab where back was last pressed the rating check runs once and backPressedTab is
        // cleared.
        mainViewModel.loadingProgress.observe(this) {
            binding.progressBar.progress = it
            if (it >= 50) {
                updateBackNavigation()
            }
            lastCurrentTabPage?.let { page ->
                if (it >= 100 && page.isBasePage && page.tabItem?.path == backPressedTab?.path) {
                    backPressedTab = null
                    InAppReview.showRatingsIfMeetsConditions(this@MainActivity)
                }
            }
        }

        // Initialize each top tab.
        initTabs()
        // Must follow initTabs, because it reads fragments from tabsAdapter and writes bottom menu
        // titles that the item listener matches on.
        updateRemotelyConfiguredTabs()

        // The popup draws over the content overlay view; its click listener is replaced on every
        // opening in triggerMoreMenu.
        morePopupMenu = MorePopupMenu(this, binding.contentOverlay)
        // The dismiss reason is stored while syncing, because syncing sets the selected item id,
        // which fires the bottom navigation listener; that listener returns early for any reason
        // other than UNKNOWN, and the reason is reset afterwards.
        morePopupMenu.setOnDismissListener(
            onDismiss = { dismissReason ->
                currentMorePopupDismissReason = dismissReason
                // When the more menu is closed, the selected bottom navigation item may not match
                // the selected top tab. Hence, manually sync the selected navigation item, based on
                // the currently selected top tab.
                syncSelectedMenuItemWithSelectedTab()
                currentMorePopupDismissReason = MorePopupMenu.DismissReason.UNKNOWN
                true
            }
        )

        // Listen to tab changes.
        binding.viewPager.offscreenPageLimit = 4
        val bottomNavigationMenu: Menu = binding.bottomNavigationView.menu
        // Seeds the previously checked item so the first page change can uncheck it.
        prevBottomNavigationItem = bottomNavigationMenu.findItem(binding.bottomNavigationView.selectedItemId)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Pager position is used directly as the bottom menu index, so menu order must match
            // tab order; the toolbar is expanded so a collapsed bar does not carry over to the new
            // tab.
            override fun onPageSelected(position: Int) {
                expandToolbar()
                prevBottomNavigationItem?.isChecked = false
                val currentItem = binding.bottomNavigationView.menu.getItem(position)
                currentItem.isChecked = true
                prevBottomNavigationItem = currentItem
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Text size controller.
        binding.selectTextSizeComposeView.setContent {
            MaterialTheme {
                // The slider starts from the stored font size percentage converted to a slider
                // value against the maximum zoom; changes go to the callback bound to this
                // activity.
                SelectTextSizeControl(
                    SelectTextSizeControl.textZoomToSlider(prefs.fontSizePercentage, SelectTextSizeControl.textSizeZoomMax),
                    SelectTextSizeControlCallbackImpl(this@MainActivity)
                )
            }
        }

        // The sheet behavior is shared by the show and hide helpers and by the font size menu
        // toggle.
        selectTextSizeBottomSheetBehavior = BottomSheetBehavior.from(binding.selectTextSizeBottomSheet)
        selectTextSizeBottomSheetBehavior.setBottomSheetCallback(SelectTextSizeBottomSheetCallback())

        // Turns the view model's page type into menu item visibility; PageType.Cancel leaves the
        // toolbar as it is.
        mainViewModel.toolbarViewState.observe(this) { viewState ->
            when (val pageType = viewState.pageType) {
                is PageType.Base -> {
                    useDefaultToolbar()
                    avatarView?.showBadge(viewState.newFeatures)
                }

                is PageType.Cancel -> Unit // No toolbar change for cancel pages.

                is PageType.Search -> {
                    useSearchToolbar()
                }

                is PageType.Top -> {
                    // The article toolbar is used only when sharing is enabled, so it always
                    // receives true here; top pages without sharing get the empty toolbar.
                    if (viewState.shareEnabled) useArticleToolbar(viewState.shareEnabled)
                    else useEmptyToolbar()
                }
            }
        }

        shareMenuItem?.isVisible()

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermission()
        }
    }

    /**
     * Runs after every remote config fetch started in onResume, whether or not the fetch
     * succeeded, so tabs, splash and system message reflect the newest values held.
     */
    private fun onAfterRemoteConfigUpdate() {
        // Update the tabs from remote config.
        updateRemotelyConfiguredTabs()

        // Fetch the data for the sponsor splash.
        val splashData = mainViewModel.fetchDynamicSplashModelData(applicationContext)

        // Show dynamic splash / pre roll unless the activity was recreated (orientation change).
        if (!isOrientationChanged && !SponsorSplashActivity.hasBeenVisible) {
            // The flag is set before launching so showSponsorSplash, posted on foreground entry,
            // does not open a second splash.
            mainViewModel.sponsorSplashShown = true
            SponsorSplashActivity.show(this, false, false, splashData)
        }

        // Update system message.
        showSystemMessage()
    }

    /**
     * Setting selectedItemId fires the bottom navigation listener; callers must make that listener
     * return early, either with the dismiss reason or, in onResume, with isOrientationChanged.
     */
    private fun syncSelectedMenuItemWithSelectedTab() {
        val selectedIndex = binding.viewPager.currentItem
        val selectedMenuItem = binding.bottomNavigationView.menu.getItem(selectedIndex)
        binding.bottomNavigationView.selectedItemId = selectedMenuItem.itemId
    }

    /**
     * Switches pages without the smooth scroll animation.
     */
    private fun setActiveTab(tab: Int) {
        binding.viewPager.setCurrentItem(tab, false)
    }

    /**
     * Builds and shows the more popup for a tab with more entries; the entry equal to the tab's
     * current more tab is marked as selected.
     */
    private fun triggerMoreMenu(item: MenuItem, tabItem: TabItem, tabGroupFragment: TabGroupFragment) {
        // Create the more menu items.
        val popupMenuItems = tabItem.moreTabs.map {
            morePopupMenu.createPopupMenuItem(
                it.title,
                TabsSingleton.getCachedIcon(it),
                it == TabsSingleton.getCurrentMoreTab(tabItem),
                it
            )
        }

        // Every choice first makes the tab active and stores the entry as its current more tab,
        // then picks one of four cases from whether the entry and the tab were already current.
        morePopupMenu.setOnMenuItemClickListener(
            onMenuItemClick = { currentMoreTabData ->
                val currentTab = binding.viewPager.currentItem
                val isCurrentMoreTabData = (currentMoreTabData == TabsSingleton.getCurrentMoreTab(tabItem))
                val isCurrentTab = (currentTab == tabItem.index)
                setActiveTab(tabItem.index)
                TabsSingleton.setCurrentMoreTab(tabItem, currentMoreTabData)
                when {
                    // Same entry on the visible tab with pushed pages: pop back to the root page,
                    // scroll it up and expand the toolbar.
                    isCurrentMoreTabData && isCurrentTab && tabGroupFragment.backStackEntryCount() > 0 -> {
                        Timber.d("morePopupMenu - Item selected, case 1 (clear tab history and go back)")
                        tabGroupFragment.clear()
                        tabGroupFragment.last()?.scrollToTop()
                        expandToolbar()
                    }

                    // Same entry on the visible tab at its root: only scroll up and expand the
                    // toolbar.
                    isCurrentMoreTabData && isCurrentTab -> {
                        Timber.d("morePopupMenu - Item selected, case 2 (scroll to top)")
                        tabGroupFragment.last()?.scrollToTop()
                        expandToolbar()
                    }

                    // Same entry but another tab was visible: reload the entry's URL as the tab
                    // group's root.
                    isCurrentMoreTabData -> {
                        Timber.d("morePopupMenu - Item selected, case 3 (load current tab URL)")
                        tabGroupFragment.set(Config.instance.url(currentMoreTabData.path))
                    }

                    else -> {
                        // A different entry: load its URL as the tab group's root, replacing what
                        // the group showed.
                        Timber.d("morePopupMenu - Item selected, case 4 (set new tab URL)")
                        tabGroupFragment.set(Config.instance.url(currentMoreTabData.path))
                    }
                }
            }
        )

        // Show the popup menu relative to the view of the selected bottom navigation item.
        val bottomNavigationItemView = binding.bottomNavigationView.findViewById<View>(item.itemId)
        // The popup is anchored to the tapped bottom navigation item and tagged with the tab index
        // that isIdVisible checks later.
        morePopupMenu.show(bottomNavigationItemView, tabItem.index, popupMenuItems)
    }

    /**
     * Creates the adapter over the view pager and installs the listener that decides what a bottom
     * navigation tap does.
     */
    private fun initTabs() {
        // Create the pager adapter and attach it to the view.
        tabsAdapter = TabsAdapter(
            supportFragmentManager,
            binding.viewPager.id,
            Config.instance
        )
        binding.viewPager.adapter = tabsAdapter

        // Returning true lets the tapped item become checked; returning false keeps the previous
        // item checked.
        binding.bottomNavigationView.setOnItemSelectedListener { selectedItem ->
            if (currentMorePopupDismissReason != MorePopupMenu.DismissReason.UNKNOWN || isOrientationChanged) {
                return@setOnItemSelectedListener true
            }

            val selectedBottomNavigationTitle = selectedItem.title.toString()

            val currentTabItem = TabsSingleton.getByIndex(binding.viewPager.currentItem)
            // The tab is looked up by menu title, so titles must be unique and equal to the titles
            // stored in TabsSingleton, which updateRemotelyConfiguredTabs keeps in step.
            val selectedTabItem = TabsSingleton.getByTitle(selectedBottomNavigationTitle)
            val currentMoreTab = TabsSingleton.getCurrentMoreTab(selectedTabItem)

            val currentTabGroup = tabsAdapter.getFragment(currentTabItem)
            val selectedTabGroup = tabsAdapter.getFragment(selectedTabItem)

            // Tabs with more entries open the popup instead of switching pages right away; the
            // switch happens when an entry is chosen.
            if (selectedTabItem.triggerMoreMenu) {
                // A second tap while the popup for this tab is showing falls through and closes
                // it.
                if (selectedTabGroup != null && !morePopupMenu.isIdVisible(selectedTabItem.index)) {
                    triggerMoreMenu(selectedItem, selectedTabItem, selectedTabGroup)
                    return@setOnItemSelectedListener true
                }
                // No tab group or the more menu is already shown: close it and keep the selection.
                morePopupMenu.close(false)
                return@setOnItemSelectedListener false
            } else {
                // Visibility is read before closing, so a tap that only dismissed the popup does
                // not also pop pages or scroll.
                val isMoreMenuVisible = morePopupMenu.isVisible()
                morePopupMenu.close(false)
                setActiveTab(selectedTabItem.index)

                val loadTabPath = currentMoreTab?.path ?: selectedTabItem.path
                if (currentMoreTab != null && selectedTabItem.triggerMoreMenu && selectedTabGroup != null) {
                    Timber.d("bottomNavigation - forcing current more tab reload: %s", currentMoreTab.path)
                    selectedTabGroup.set(Config.instance.url(loadTabPath))
                }

                // Tapping the tab that is already visible resets it: with pushed pages it pops to
                // the root, then it scrolls up and expands the toolbar either way.
                if (resumed && !isMoreMenuVisible && selectedTabGroup != null && selectedTabGroup == currentTabGroup) {
                    if (selectedTabGroup.backStackEntryCount() > 0) {
                        selectedTabGroup.clear()
                        selectedTabGroup.last()?.scrollToTop()
                        expandToolbar()
                    } else {
                        selectedTabGroup.last()?.scrollToTop()
                        expandToolbar()
                    }
                }
            }
            // Bottom navigation changes can change the top page, so the HUD is recomputed for the
            // current orientation.
            updateHudLayout(isLandscapeOrientation)
            true
        }
    }

    /**
     * Replaces tab models, titles and icons with the remote configured tab bar; a null result from
     * the view model leaves all tabs as they are.
     */
    private fun updateRemotelyConfiguredTabs() {
        val configuredTabs = mainViewModel.fetchTabBarItems(applicationContext)
        configuredTabs?.let {
            for (data in configuredTabs.tabs) {
                // The old model is read before it is overwritten so a changed path can be
                // detected.
                val configuredTab = TabsSingleton.getByIndex(data.index)

                val configuredParentTabItem = TabItem(data.index, data.path, data.title, data.icon, data.moreTabs)
                TabsSingleton.set(data.index, configuredParentTabItem)

                val configuredTabCastFragment = tabsAdapter.getFragment(configuredParentTabItem)

                // The tab group reloads only when the path changed, so an unchanged configuration
                // does not reset tabs on every resume.
                if (configuredTab.path != configuredParentTabItem.path && configuredTabCastFragment != null) {
                    configuredTabCastFragment.set(Config.instance.url(configuredParentTabItem.path))
                }

                // Icons of more entries are only downloaded into the cache, since they have no
                // menu item until the popup is built.
                configuredParentTabItem.moreTabs.forEach { downloadAndSetIcon(it, null) }

                // The configured index is used as the bottom menu index, which must exist in the
                // inflated menu.
                val bottomMenuItem = binding.bottomNavigationView.menu.getItem(data.index)
                bottomMenuItem.title = data.title

                downloadAndSetIcon(data, bottomMenuItem)
            }
        }
    }

    /**
     * A cached icon is applied at once; otherwise the icon URL is fetched on a new single-thread
     * executor, and a failed fetch or undecodable data leaves the menu icon unchanged and nothing
     * cached. Two calls for the same uncached item both download.
     */
    private fun downloadAndSetIcon(tabItemData: TabBarItemModel, menuItem: MenuItem?) {
        if (TabsSingleton.getCachedIcon(tabItemData) != null) {
            menuItem?.icon = TabsSingleton.getCachedIcon(tabItemData)
        } else {
            Executors.newSingleThreadExecutor().execute {
                var myBitmap: Bitmap? = null
                try {
                    val connection = URL(tabItemData.icon).openConnection() as HttpURLConnection
                    connection.inputStream.use {
                        myBitmap = BitmapFactory.decodeStream(it)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // Cache and menu updates run on the UI thread, where the menu item may be touched.
                runOnUiThread {
                    myBitmap?.let { mBitmap ->
                        val newIcon = BitmapDrawable(resources, mBitmap)
                        TabsSingleton.setCachedIcon(tabItemData, newIcon)
                        menuItem?.icon = newIcon
                    }
                }
            }
        }
    }

    /**
     * Asks only when the permission is missing and no rationale is due; when Android expects a
     * rationale first, nothing is requested here.
     */
    fun checkNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Only passes the result on; the notification request result is handled by the launcher
     * registered above.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Opens the sponsor splash at most once per foreground period and never over a playing video;
     * onApplicationEnterBackground resets the flag.
     */
    private fun showSponsorSplash() {
        // Do not show sponsor splash if the current page holds video that is in playback.
        lastCurrentTabPage?.let {
            if (it.isPlayingVideo) {
                return
            }
        }

        if (!mainViewModel.sponsorSplashShown && !SponsorSplashActivity.visible) {
            mainViewModel.sponsorSplashShown = true

            // Get splash data.
            val dynamicSplashModel = mainViewModel.fetchDynamicSplashModelData(applicationContext)
            SponsorSplashActivity.show(this, true, true, dynamicSplashModel)
        }
    }

    /**
     * Clears and reinflates the menu on every prepare, so the cached menu item references and the
     * avatar view are replaced each time.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        Timber.d("onPrepareOptionsMenu")

        menu?.clear()
        menuInflater.inflate(R.menu.main_menu, menu)
        cancelMenuItem = menu?.findItem(R.id.cancelButton)
        shareMenuItem = menu?.findItem(R.id.shareButton)
        fontSizeMenuItem = menu?.findItem(R.id.fontSizeButton)
        val profileItem = menu?.findItem(R.id.myProfileButton)

        if (profileItem != null) {
            profileMenuItem = profileItem

            val actionViewProfile: View? = profileItem.actionView
            avatarView = actionViewProfile?.findViewById(R.id.avatarView)
            // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so
            // they are forwarded here.
            actionViewProfile?.setOnClickListener { onOptionsItemSelected(profileItem) }
        }

        val searchItem = menu?.findItem(R.id.searchButton)
        searchMenuItem = searchItem
        searchView = searchMenuItem?.actionView as SearchView?
        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                handler.post { updateToolbar() }
                return true
            }
        })

        setup(searchView)
        // Visibility has to be applied again because the menu items were just recreated.
        updateToolbar()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Links the SearchView to this activity's searchable configuration and forwards each query
     * change and submission to the top page.
     */
    private fun setup(searchView: SearchView?) {
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        searchView?.let {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }

        // Returning false lets the SearchView carry out its default action after the page has
        // received the text.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                lastCurrentTabPage?.globalSearchInput(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                lastCurrentTabPage?.globalSearchInput(query)
                return false
            }
        })
    }

    /**
     * Resets both pending inputs, then stores a search query for onResumeFragments or parses any
     * other intent into a page intent that loadPageIntent opens later.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(null) // Consume this intent so that it is only handled once.
        mainViewModel.pageIntent = null
        voiceSearchQuery = null

        if (Intent.ACTION_SEARCH == intent.action) {
            voiceSearchQuery = intent.getStringExtra(SearchManager.QUERY)
        } else {
            mainViewModel.pageIntent = PageIntent.parse(
                applicationContext,
                intent
            )
        }
    }

    /**
     * The HUD is laid out once views and the action bar are ready.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        updateHudLayout(isLandscapeOrientation)

        // Check if play services has been updated (for google cast).
        CastHelper.checkPlayServices(this)
    }

    /**
     * The orientation flag is refreshed here because this activity can get configuration changes
     * without being recreated.
     */
    override fun onConfigurationChanged(newConfiguration: Configuration) {
        isLandscapeOrientation =
            newConfiguration.orientation != Configuration.ORIENTATION_PORTRAIT

        super.onConfigurationChanged(newConfiguration)
        updateHudLayout(isLandscapeOrientation)
    }

    /**
     * `resumed` is set before super so callbacks fired during resume already see it.
     */
    override fun onResume() {
        resumed = true
        super.onResume()
        Timber.d("onResume")

        // Until the splash is done nothing else in this method runs: no analytics, cast listeners,
        // consent banner or remote config fetch.
        if (!SplashActivity.isDone && !SplashActivity.isVisible) {
            SplashActivity.show(this)
            return
        }

        // When the splash has just finished and the cookie selection changed, the first tab
        // reloads the home URL.
        if (SplashActivity.wasDoneNow() && SplashActivity.cookieSelectionHasChanged) {
            val fragment = tabsAdapter.getFragment(TabsSingleton.getByIndex(0))
            fragment?.set(Config.instance.url(UrlPath.HOME))
        }

        if (!SplashActivity.isDone) {
            return
        }

        // Analytics.
        val params = ParametersBuilder()
        params.param("screen_name", "main")
        firebaseAnalytics.logEvent("screen_view", params.bundle)

        CookieHelper.startSync()
        castContext = CastHelper.getCastContext(this)
        castContext?.let {
            it.addCastStateListener(castStateListener)
            it.sessionManager.addSessionManagerListener(castSessionListener, CastSession::class.java)
        }

        // After rotation only the bottom navigation selection is resynced; on a fresh resume the
        // consent banner is shown if the SDK asks for it.
        if (isOrientationChanged) {
            syncSelectedMenuItemWithSelectedTab()
        } else {
            // Show consent banner if necessary.
            val otPublisherSDK = OTPublishersHeadlessSDK(applicationContext)
            if (otPublisherSDK.shouldShowBanner()) {
                otPublisherSDK.showBannerUI(this@MainActivity)
            }
        }

        // Update Firebase remote config.
        val configUpdateTask = Firebase.remoteConfig.fetchAndActivate(applicationContext, 20)
        // The listener is scoped to this activity, so it is dropped once the activity stops and no
        // update runs on a stopped screen.
        configUpdateTask.addOnCompleteListener(this) { result ->
            // Always start the dynamic splash / pre roll and update the system message, even if
            // there is no successful result from the Firebase update task.
            onAfterRemoteConfigUpdate()
            if (result.isSuccessful) {
                Timber.d("Config - New config fetched and activated when resumed!")
            } else {
                Timber.d("Config - No changes when resumed!")
            }
        }
    }

    /**
     * Hidden in landscape or when the feature flag is off; colors are applied only when non-empty
     * and must be in a format Color.parseColor reads, such as #RRGGBB, or parsing throws.
     */
    private fun showSystemMessage() {
        if (isLandscapeOrientation || !Firebase.remoteConfig.getBoolean("systemTextEnabled")) {
            binding.systemText.visibility = View.GONE
            return
        }

        binding.systemText.visibility = View.VISIBLE

        // Background.
        val backgroundColor = Firebase.remoteConfig.getString("systemTextBackgroundColor")

        if (backgroundColor.isNotEmpty()) {
            binding.systemText.setBackgroundColor(Color.parseColor(backgroundColor))
        }

        // Text color.
        val systemTextColor = Firebase.remoteConfig.getString("systemTextColor")

        if (systemTextColor.isNotEmpty()) {
            binding.systemText.setTextColor(Color.parseColor(systemTextColor))
        }

        // Message.
        val systemText = Firebase.remoteConfig.getString("systemTextMessage")
        // The message is set even when empty, so an enabled banner with no text still shows its
        // background.
        binding.systemText.text = systemText
    }

    /**
     * Fragments are resumed at this point, so page calls work: reauthentication runs first, a
     * voice query is applied only when the search page is on top, and the pending page intent is
     * opened last.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        Timber.d("onResumeFragments")

        reauthenticateIfNeeded()

        voiceSearchQuery?.let {
            if (it.isNotEmpty() && isSearchVisible) {
                searchView?.setQuery(it, false)
            }
        }

        // The voice query is dropped even when it could not be applied, so it never reaches a
        // later search page.
        voiceSearchQuery = null
        loadPageIntent()
    }

    /**
     * Lets the top page react when the user leaves the app, for example with the home button.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        lastCurrentTabPage?.onLeavingApp()
    }

    /**
     * Cookie sync and cast listeners are paused to match their start in onResume.
     */
    override fun onPause() {
        super.onPause()
        resumed = false
        CookieHelper.stopSync()

        castContext?.let {
            it.removeCastStateListener(castStateListener)
            it.sessionManager.removeSessionManagerListener(castSessionListener, CastSession::class.java)
        }
    }

    /**
     * Pops the top page of the visible tab group, then switches the pager when the given tab
     * matches.
     */
    override fun onPageCloseFullscreen(tab: Int) {
        currentTabGroupFragment?.pop()
        if (tab == 4) {
            setActiveTab(tab)
        }
    }

    /**
     * Volume keys are reported to the page but still passed on, so the system volume changes as
     * usual.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            lastCurrentTabPage?.onVolumeChanged()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back handling order: clear a non-empty search query, then close the more popup, then goBack;
     * only when goBack returns false does the activity finish.
     */
    override fun onBackPressed() {
        if (isSearchVisible) {
            searchView?.query?.let {
                if (it.isNotEmpty()) {
                    searchView?.setQuery(null, false)
                    return
                }
            }
        }

        if (morePopupMenu.isVisible()) {
            morePopupMenu.close(false)
            return
        }

        if (!goBack()) {
            super.onBackPressed() // close activity.
        }
    }

    /**
     * Apart from the up button, every item also reaches the superclass handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Timber.d("onOptionsItemSelected")

        when (item.itemId) {
            android.R.id.home -> {
                goBack()
                return true
            }

            R.id.shareButton -> {
                lastCurrentTabPage?.share()
            }

            R.id.fontSizeButton -> {
                // The font size button toggles the sheet; hiding it this way is animated and keeps
                // the sheet visible while it collapses.
                if (selectTextSizeBottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                    showSelectTextSizeControl()
                } else {
                    hideSelectTextSizeControl(true)
                }
            }

            R.id.cancelButton -> {
                lastCurrentTabPage?.let {
                    if (it.isPopupWindowsVisible) {
                        lastCurrentTabPage?.closePopupWindows()
                    }
                }
            }

            R.id.searchButton -> {
                // Opens search on the current tab, unless search is already the top page.
                if (resumed && !isSearchVisible) {
                    lastCurrentTabPage?.mobileNavigationClick("Navigation", "Sök")
                    val current = tabsAdapter.getFragment(currentTab)
                    current?.add(
                        Config.instance.getPageUrlWithPath(UrlPath.SEARCH.path)
                    )
                }
            }

            R.id.myProfileButton -> {
                // Pushes the profile page onto the current tab group and logs the navigation click
                // on the current page first.
                if (resumed) {
                    lastCurrentTabPage?.mobileNavigationClick("Navigation", "Inställningar")
                    val current = tabsAdapter.getFragment(currentTab)
                    current?.add(
                        Config.instance.getPageUrlWithPath(UrlPath.MY_PROFILE.path)
                    )
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Expands at once without animation, used after tab switches and back navigation.
     */
    private fun expandToolbar() {
        binding.appBarLayout.setExpanded(true, false)
    }

    override fun onRefreshToolbar() {
        updateToolbar()
    }

    /**
     * Returns true when the back press was used up. While not resumed it is swallowed. With pushed
     * pages, the page's own history goes back first, otherwise the top page is popped.
     */
    private fun goBack(): Boolean {
        if (!resumed) {
            return true
        }

        val currentTabGroup = currentTabGroupFragment
        if ((currentTabGroup?.backStackEntryCount() ?: 0) > 0) {
            val page = lastCurrentTabPage
            if (page != null && page.canGoBack()) {
                page.goBack()
            } else {
                currentTabGroup?.pop()
            }
            // Marks the tab so the rating check in the loading observer can run when its base page
            // finishes loading.
            backPressedTab = currentTab
            expandToolbar()
            return true
        }

        val activeTabPage = lastCurrentTabPage
        // On a root page, back first closes an open hamburger menu or fullscreen mode; otherwise
        // the HUD is restored and false lets the activity finish.
        return if (activeTabPage?.isHamburgerMenuOpened == true || activeTabPage?.isFullscreenEnabled == true) {
            lastCurrentTabPage?.goBack()
            true
        } else {
            // Nothing to go back to in the page: restore the HUD and let the activity handle it.
            updateHudLayout(isLandscapeOrientation)
            false
        }
    }

    /**
     * Decides how a link from a page opens; false is returned only when the link is the tab's own
     * root path on the app host, in which case the group is reset to that URL.
     */
    override fun onPageShouldOpenNewPage(
        tab: TabItem?,
        url: String,
        popup: Boolean,
        pageBaseFragment: PageBaseFragment
    ): Boolean {
        // Links are dropped while paused or while the tab group is not attached.
        if (!resumed) {
            return true
        }

        val currentTabGroup = currentTabGroupFragment
        if (currentTabGroup?.isAdded() == false) {
            return true
        }

        if (Config.instance.isHostUrl(url) && (tab?.equalsPath(url) == true)) {
            currentTabGroupFragment?.clear()
            currentTabGroupFragment?.set(url)
            return false
        }

        // Caps the history: with 20 or more pushed pages the group is cleared before adding, so
        // the count drops from 20 to 1 instead of reaching 21.
        if ((currentTabGroupFragment?.backStackEntryCount() ?: 0) >= MAX_TOP_PAGE_COUNT) {
            currentTabGroupFragment?.clear()
        } else {
            // Called only when the group was not cleared.
            pageBaseFragment.onNewPageOpened()
        }

        if (popup) {
            currentTabGroupFragment?.addPopup(url)
        } else {
            currentTabGroupFragment?.add(url)
            // Only full pages count towards the review conditions; popups do not.
            InAppReview.pageOpened()
        }

        return true
    }

    /**
     * A newly shown page refreshes the toolbar, hides the text size sheet and opens any pending
     * page intent.
     */
    override fun onPageEnter(tab: TabItem?, pageBaseFragment: PageBaseFragment, isBasePage: Boolean) {
        updateToolbar()
        expandToolbar()
        hideSelectTextSizeControl()
        loadPageIntent()
    }

    /**
     * A null or empty avatar name clears the avatar; it is shown as focused when the top page's
     * start URL matches the profile URL, ignoring case.
     */
    private fun updateAvatarIcon() {
        val userName = account.getAvatarName() ?: ""

        if (userName.isNotEmpty()) {
            avatarView?.setUser(userName)
        } else {
            avatarView?.clearUser()
        }

        lastCurrentTabPage?.let {
            avatarView?.setFocused(
                Config.instance.url(UrlPath.MY_PROFILE).equals(it.startUrl, ignoreCase = true)
            )
        }
    }

    /**
     * Opens the pending deep link once a tab group exists and then drops it, so it is loaded a
     * single time; while no group exists it stays pending.
     */
    private fun loadPageIntent() {
        if (mainViewModel.pageIntent != null && currentTabGroupFragment != null) {
            Timber.d("loadPageIntent - load external url: %s", mainViewModel.pageIntent?.getPageUrl())
            currentTabGroupFragment?.add(mainViewModel.pageIntent?.getPageUrl() ?: "")
            mainViewModel.pageIntent = null
        }
    }

    /**
     * Resets the title and cancel item, refreshes the avatar and scroll flags, then asks the view
     * model for a toolbar type; the search case returns early so its expanded SearchView is not
     * collapsed below.
     */
    private fun updateToolbar() {
        // Set title.
        binding.toolbarTitle.visibility = View.VISIBLE
        binding.toolbarTitle.text = getString(R.string.toolbar_app_title).lowercase(Locale.getDefault())
        cancelMenuItem?.isVisible = false

        // Update button items.
        updateAvatarIcon()
        binding.homeButton.visibility = View.VISIBLE

        // Disable toolbar scrolling on video and football pages.
        val startUrl = lastCurrentTabPage?.startUrl
        val disableToolbarScroll = UrlPath.VIDEO.equalsUrlPath(startUrl) ||
            UrlPath.FOOTBALL_MATCHES.isSubPath(startUrl) ||
            UrlPath.FOOTBALL_TEAM.isSubPath(startUrl) ||
            UrlPath.FOOTBALL_LEAGUE.isSubPath(startUrl) ||
            UrlPath.FOOTBALL_PLAYER.isSubPath(startUrl)

        (binding.collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams).also {
            // No-scroll pins the toolbar on video and football pages; otherwise it scrolls away
            // and comes back on any upward scroll.
            if (disableToolbarScroll)
                it.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
            else
                it.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
            binding.collapsingToolbarLayout.layoutParams = it
        }

        // Search pages get the search toolbar and keep the search view open.
        if (isSearchVisible) {
            mainViewModel.onToolbarAction(ToolbarAction.SelectSearch)
            return
        }

        // Close search if it was open.
        if (searchMenuItem?.isActionViewExpanded == true) {
            searchMenuItem?.collapseActionView()
        }

        when {
            // A missing page or a tab's base page gets the base toolbar; all other pages get the
            // top toolbar.
            lastCurrentTabPage == null || lastCurrentTabPage?.isBasePage == true -> {
                mainViewModel.onToolbarAction(ToolbarAction.SelectBase)
            }

            lastCurrentTabPage?.isArticle() == true -> {
                mainViewModel.onToolbarAction(ToolbarAction.SelectTop)
            }

            else -> {
                mainViewModel.onToolbarAction(ToolbarAction.SelectTop)
            }
        }
    }

    /**
     * Hides share, profile and search; the font size item keeps its current visibility.
     */
    private fun useEmptyToolbar() {
        shareMenuItem?.isVisible = false
        profileMenuItem?.isVisible = false
        searchMenuItem?.isVisible = false
    }

    private fun useSearchToolbar() {
        fontSizeMenuItem?.isVisible = false
        shareMenuItem?.isVisible = false
        profileMenuItem?.isVisible = false
        searchMenuItem?.isVisible = true
    }

    /**
     * Base pages show search and profile and hide the article buttons.
     */
    private fun useDefaultToolbar() {
        fontSizeMenuItem?.isVisible = false
        shareMenuItem?.isVisible = false
        searchMenuItem?.isVisible = true
        profileMenuItem?.isVisible = true
    }

    /**
     * Articles show font size and, when allowed, share, hiding profile and search.
     */
    private fun useArticleToolbar(shareEnabled: Boolean) {
        profileMenuItem?.isVisible = false
        searchMenuItem?.isVisible = false
        fontSizeMenuItem?.isVisible = true
        shareMenuItem?.isVisible = shareEnabled
    }

    /**
     * After each load the up arrow, toolbar, reauthentication and the one-time push resubscribe
     * are checked.
     */
    override fun onPageLoadCompleted(tab: TabItem?, url: String) {
        Timber.d("onPageFinished - url: %s", url)

        updateBackNavigation()
        updateToolbar()
        reauthenticateIfNeeded()
        checkPushResubscribe()
    }

    /**
     * Runs at most once per process because of the companion flag; while the splash is not done it
     * returns without setting the flag, so the next page load tries again.
     */
    private fun checkPushResubscribe() {
        if (didForcePushResubscribe) {
            return
        }

        // Make sure splash page is done before calling this task.
        if (!SplashActivity.isDone) {
            return
        }

        // Make sure notification settings are synced once if force resubscribe is needed.
        PushMessageTopicsWorker.forceResubscribe(applicationContext)
        didForcePushResubscribe = true
    }

    /**
     * Layout changes from pages that are not on top are ignored.
     */
    override fun onPageSystemVisibilityChanged(pageBaseFragment: PageBaseFragment, landscapeMode: Boolean) {
        if (lastCurrentTabPage != pageBaseFragment) {
            return
        }
        updateHudLayout(landscapeMode)
    }

    override fun onPagePopupViewClosed() {
        cancelMenuItem?.isVisible = false
    }

    override fun onPagePopupViewOpened() {
        cancelMenuItem?.isVisible = true
    }

    /**
     * Work on foreground entry waits for the splash to finish; the sponsor splash is posted so it
     * runs after the current callback, and it is skipped while casting.
     */
    override fun onApplicationEnterForeground(activity: Activity) {
        super.onApplicationEnterForeground(activity)

        Timber.d("onApplicationEnterForeground")

        // This is to make sure other views don't override the splash view.
        if (SplashActivity.isDone) {
            // This is to reauthenticate when app re-enter from background.
            mainViewModel.didEnterForeground = true

            // Fetch consent data if needed.
            OTPublishersHeadlessSDK(applicationContext).fetchConsentDataIfNeeded(applicationContext)

            // This is the sponsor splash / pre roll view that will open if there is config for it.
            if (!CastHelper.isCasting(castContext)) {
                handler.post { showSponsorSplash() }
            }
        }
    }

    /**
     * Clearing the flag lets the sponsor splash show again on the next foreground entry.
     */
    override fun onApplicationEnterBackground(activity: Activity) {
        super.onApplicationEnterBackground(activity)
        // This is to enable sponsor splash/pre roll the next time the app re-enters foreground.
        mainViewModel.sponsorSplashShown = false
    }

    private fun onPageHierarchyChanged() {
        updateHudLayout(isLandscapeOrientation)
        Timber.d("onBackStackChanged - count: %s", supportFragmentManager.backStackEntryCount)
    }

    private fun setDisplayHomeAsUpEnabled(enabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    /**
     * The up arrow shows only on pages that are not a tab's base page.
     */
    private fun updateBackNavigation() {
        val activePage = lastCurrentTabPage
        setDisplayHomeAsUpEnabled(activePage != null && !activePage.isBasePage)
    }

    /**
     * Popups always hide the HUD, a playing video hides it only in landscape, and every other case
     * shows it.
     */
    private fun updateHudLayout(landscapeMode: Boolean) {
        Timber.d("updateHudLayout")

        updateBackNavigation()

        val page = lastCurrentTabPage
        if (page != null && page.isPopup()) {
            showHud(false)
        } else if (landscapeMode && page != null && page.isPlayingVideo) {
            showHud(false)
        } else {
            showHud(true)
        }
    }

    /**
     * Hiding sets the app bar height to 0 and removes the bottom navigation; reassigning the
     * layout params makes the view lay itself out again. Hiding also closes the text size sheet.
     */
    private fun showHud(visible: Boolean) {
        Timber.d("showHud - visible: %s", visible)

        if (visible) {
            binding.appBarLayout.layoutParams.apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.appBarLayout.layoutParams = this
            }
            binding.bottomNavigationContainer.visibility = View.VISIBLE
        } else {
            binding.appBarLayout.layoutParams.apply {
                height = 0
                binding.appBarLayout.layoutParams = this
            }
            binding.bottomNavigationContainer.visibility = View.GONE
            hideSelectTextSizeControl()
        }
    }

    /**
     * Binding the custom tabs service leads to onCustomTabsConnected, where the flag set here
     * allows one CintConnector check.
     */
    override fun onStart() {
        Timber.d("onStart: MainActivity")

        super.onStart()
        customTabActivityHelper?.bindCustomTabsService(this)
        enterForegroundForCustomTabs = true
        workerScheduler.start()
    }

    /**
     * Undoes onStart and also cleans up any standalone player left behind.
     */
    override fun onStop() {
        super.onStop()
        customTabActivityHelper?.unbindCustomTabsService(this)
        workerScheduler.stop()

        // Clean up any trailing player.
        StandalonePlayerActivity.cleanupTrailingPlayer("main stop")
    }

    override fun onDestroy() {
        // Failures are logged instead of thrown; a step that throws skips the cleanup steps after
        // it.
        runCatching {
            super.onDestroy()
            // Drops any pending widget refresh and posted splash or toolbar runnables.
            handler.removeCallbacksAndMessages(null)
            customTabActivityHelper?.setConnectionCallback(null)
            morePopupMenu.close(true)
        }.onFailure {
            Timber.e(it)
        }
    }

    /**
     * Only the first connection after each onStart triggers the check.
     */
    override fun onCustomTabsConnected() {
        if (enterForegroundForCustomTabs) {
            customTabActivityHelper?.let {
                CintConnector.checkAndConnect(this, it)
            }
            enterForegroundForCustomTabs = false
        }
    }

    override fun onCustomTabsDisconnected() {}

    /**
     * Both next-content actions are forwarded to the top page, if one exists.
     */
    override fun onNextContentPlay() {
        lastCurrentTabPage?.playNextContentNow()
    }

    override fun onNextContentCancel() {
        lastCurrentTabPage?.playNextContentCancelled()
    }

    /**
     * The foreground flag stays set until a page exists to reauthenticate, so the request is not
     * lost when no page is shown yet.
     */
    private fun reauthenticateIfNeeded() {
        val activePage = lastCurrentTabPage
        if (activePage != null && mainViewModel.didEnterForeground) {
            activePage.reauthenticate()
            mainViewModel.didEnterForeground = false
        }
    }

    /**
     * The sheet is made visible before expanding, since a non-animated hide leaves it gone.
     */
    private fun showSelectTextSizeControl() {
        binding.selectTextSizeBottomSheet.visibility = View.VISIBLE
        selectTextSizeBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * With animated set, the sheet stays visible so the collapse can be seen; by default it is
     * hidden at once.
     */
    internal fun hideSelectTextSizeControl(animated: Boolean = false) {
        selectTextSizeBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        if (!animated) {
            binding.selectTextSizeBottomSheet.visibility = View.GONE
        }
    }

    /**
     * Main-thread handler for debounced widget refreshes and deferred UI work; its queue is
     * cleared in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Not UNKNOWN only while the popup dismissal syncs the bottom navigation.
     */
    private var currentMorePopupDismissReason = MorePopupMenu.DismissReason.UNKNOWN
    /**
     * Set from a search intent in onNewIntent and cleared in onResumeFragments whether or not it
     * was applied.
     */
    private var voiceSearchQuery: String? = null
    /**
     * True between onResume and onPause; navigation and toolbar actions check it.
     */
    private var resumed = false
    /**
     * Updated in onCreate and onConfigurationChanged.
     */
    private var isLandscapeOrientation = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var morePopupMenu: MorePopupMenu<TabBarItemModel>
    private lateinit var tabsAdapter: TabsAdapter
    private lateinit var selectTextSizeBottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    // A single Runnable instance, so that pending refreshes can be removed again.
    private val updateMyFeedWidgetRunnable = Runnable {
        // for "My feed today" widgets.
        val widgetIntent = Intent(this, MyFeedTodayWidget::class.java)
        // Explicit intent to the widget receiver with the user refresh action.
        widgetIntent.action = "se.tv4.fotbollskanalen.ui.receivers.widget.action.USER_REFRESH"
        sendBroadcast(widgetIntent)
    }

    /**
     * Registered in onResume and removed in onPause, so the view model only gets updates while
     * resumed.
     */
    private val castStateListener = CastStateListener { i ->
        Timber.d("onCastStateChanged - state: %s", CastState.toString(i))
        // Cast devices are available in every state except NO_DEVICES_AVAILABLE.
        mainViewModel.castDevicesAvailable = i != CastState.NO_DEVICES_AVAILABLE
    }

    /**
     * The connecting view shows while a session starts and hides when it has started or failed.
     */
    private val castSessionListener = object : CastSessionManagerAdapter() {
        override fun onSessionStarting(session: CastSession) {
            binding.castConnectingTextView.text = "Ansluter till ${session.castDevice?.friendlyName}"
            binding.castConnectingView.visibility = View.VISIBLE
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            binding.castConnectingView.visibility = View.GONE
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            binding.castConnectingView.visibility = View.GONE
        }

        // Before the session ends, the approximate stream position of the current media is stored
        // under its content id; sessions without media save nothing.
        override fun onSessionEnding(session: CastSession) {
            session.remoteMediaClient?.let {
                val mediaInfo = it.mediaInfo
                if (mediaInfo != null) {
                    val lastKnownPosition = it.approximateStreamPosition
                    val mediaId = mediaInfo.contentId
                    prefs.savePosition(mediaId, false, lastKnownPosition, 0L)
                }
            }
        }
    }

    companion object {
        /**
         * Pushed-page count in a tab group at which the group is cleared before a new page is
         * added.
         */
        private const val MAX_TOP_PAGE_COUNT = 20
        /**
         * Delay after the last personalization change before the widget refresh broadcast.
         */
        private const val WIDGETS_UPDATE_DELAY_MILLIS = 3000L
        /**
         * Companion fields are shared by every instance in the process and survive recreation,
         * unlike the view model state.
         */
        private var isFirstCreation = true
        private var didForcePushResubscribe = false
    }
}
