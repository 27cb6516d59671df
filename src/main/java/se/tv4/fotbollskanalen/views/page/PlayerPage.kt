/*
 * Shows one web page in a web view and lays a native video player over it, along with a playlist
 * sheet, an end screen for the next video, cast hand-off and picture-in-picture hand-off. The
 * HtmlWebView is kept in PageViewModel, so it outlives view recreation. onCreate creates or reuses
 * it, onViewCreated puts it into webContainer, and onDestroyView takes it out again. The page's
 * script reaches the fragment through the HtmlCallbacks methods. A play request runs
 * onHtmlPlayVideo, then setupAndStartVideo, then resumeVideo, which attaches the player fragment
 * to videoPlayerContainer. onPageEnter and onPageExit decide when the page loads, refreshes, hides
 * the web view or tears down video. Navigation requests are routed in
 * onHtmlShouldOverrideUrlLoading to the host's pageCallbacks, to external intents or back to the
 * web view.
 */
package se.tv4.fotbollskanalen.views.page

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.cast.framework.CastState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import dagger.hilt.android.AndroidEntryPoint
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import javax.inject.Inject
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.math.NumberUtils
import se.tv4.common.cookies.CookieHelper
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.account.Account
import se.tv4.fotbollskanalen.account.AccountStatus
import se.tv4.fotbollskanalen.databinding.FragmentPlayerPageBinding
import se.tv4.fotbollskanalen.extensions.dpToPx
import se.tv4.fotbollskanalen.extensions.hideSystemUI
import se.tv4.fotbollskanalen.extensions.showSystemUI
import se.tv4.fotbollskanalen.extensions.vibrate
import se.tv4.fotbollskanalen.extensions.uri.isDisqus
import se.tv4.fotbollskanalen.extensions.uri.isDisqusRedirect
import se.tv4.fotbollskanalen.extensions.uri.isExternalWeb
import se.tv4.fotbollskanalen.extensions.uri.isHttpScheme
import se.tv4.fotbollskanalen.extensions.uri.isIfragasatt
import se.tv4.fotbollskanalen.extensions.uri.isIfragasattBankID
import se.tv4.fotbollskanalen.extensions.uri.isImage
import se.tv4.fotbollskanalen.extensions.uri.isInteralWeb
import se.tv4.fotbollskanalen.extensions.uri.isMailTo
import se.tv4.fotbollskanalen.extensions.uri.isStryktipset
import se.tv4.fotbollskanalen.extensions.uri.isSvenskaSpelInBrowser
import se.tv4.fotbollskanalen.extensions.uri.isTelephone
import se.tv4.fotbollskanalen.player.BonnierPlayerFragment
import se.tv4.fotbollskanalen.player.PlayListAdapter
import se.tv4.fotbollskanalen.player.PlayListItem
import se.tv4.fotbollskanalen.push.PushMessageUtils
import se.tv4.fotbollskanalen.utils.AndroidUtils
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.utils.SifoAnalyticsTrackerClient
import se.tv4.fotbollskanalen.utils.UrlPath
import se.tv4.fotbollskanalen.views.cast.CastPlayer
import se.tv4.fotbollskanalen.views.endscreen.NextContentFragment
import se.tv4.fotbollskanalen.views.main.MainViewModel
import se.tv4.fotbollskanalen.views.standaloneplayer.PipSupportedStatus
import se.tv4.fotbollskanalen.views.standaloneplayer.StandalonePlayerActivity
import se.tv4.fotbollskanalen.views.tabs.TabItem
import se.tv4.fotbollskanalen.views.tabs.TabsSingleton
import se.tv4.fotbollskanalen.widgets.web.HtmlCallbacks
import se.tv4.fotbollskanalen.widgets.web.HtmlPopupView
import se.tv4.fotbollskanalen.widgets.web.HtmlWebView
import se.tv4.fotbollskanalen.widgets.web.NativeBridge
import se.tv4.fotbollskanalen.widgets.web.PlaySettings
import se.tv4.fotbollskanalen.widgets.web.SharingInfo
import timber.log.Timber

/**
 * The same instance is the callback target for the player fragment, the web view and the popup
 * view, so events from all three change the same model and view state.
 */
@AndroidEntryPoint(PageBaseFragment::class)
class PlayerPage : Hilt_PlayerPage(), BonnierPlayerFragment.PlayerFragmentCallbacks, HtmlCallbacks, HtmlPopupView.HtmlPopupViewCallbacks {

    /**
     * Holds the web view and all page and playback flags; being scoped with viewModels() it
     * survives configuration changes, which lets onDestroy keep the web view alive in that case.
     */
    private val model: PageViewModel by viewModels()

    /**
     * True for every orientation other than portrait, including undefined; it is set in onAttach
     * and onConfigurationChanged and gates fullscreen, floating video and playlist visibility.
     */
    private var isLandscapeOrientation = false

    /**
     * Read from the arguments in onCreate and replaced in onHtmlShouldOverrideUrlLoading for
     * in-place redirects, filter URLs and the fullscreen feed URL; loadPage and refreshPage fall
     * back to it when the current URL is not used.
     */
    override var startUrl = ""
        private set
    /**
     * Stays true unless the arguments say otherwise; newTopPage and newPopupPage pass false. Only
     * base pages reload after the refresh interval, and only non-base pages follow redirects in
     * place.
     */
    override var isBasePage: Boolean = true
        private set
    /**
     * Non-null only from onCreateView to onDestroyView; the binding getter throws outside that
     * window, so paths that web callbacks can reach late check _binding first.
     */
    private var _binding: FragmentPlayerPageBinding? = null
    private val binding get() = _binding!!
    /**
     * Set only through ARG_IS_POPUP, which newPopupPage writes; a popup page always asks for
     * fullscreen system UI in onToggleSystemControls.
     */
    var popup = false

    /**
     * True when the start URL is the search path; while it is set, setupAndStartVideo refuses to
     * start video and isOverlayOpened keeps the player hidden.
     */
    var globalSearchOpened = false

    /**
     * The host activity cast in onAttach; if the activity does not implement PageCallbacks it
     * stays null and every page notification becomes a no-op through the safe calls. Cleared in
     * onDestroy.
     */
    private var pageCallbacks: PageCallbacks? = null
    /**
     * Pending chooser callback from the popup web view; startForResult delivers the picked files
     * to it and then drops it, so each callback is answered once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * account supplies the token, user id and ad flag for the player and is updated from the
     * page's account events. prefs is not injected; onViewCreated assigns it, so onPageEnter and
     * updateFontSize must not run before the view exists.
     */
    @Inject
    lateinit var account: Account
    lateinit var prefs: Prefs

    /**
     * URL-decoded script taken from PlaySettings; updateFloatingVideoPosition hands it to the
     * native bridge to re-read where the floating video should sit after layout or font size
     * changes.
     */
    private var floatingVideoUpdatedPositionScript: String? = null

    private var playListAdapter = PlayListAdapter()

    /**
     * Assigned in onViewCreated; hidePlayList, the browser button,
     * onPlayerControlsVisibilityChanged and onPlaybackFinished all read or set its state, so they
     * rely on the view having been created.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    /**
     * True only while a popup created by createHtmlPopupWindow is alive; closePopupWindows and
     * onHtmlPopupViewClosed set the field back to null.
     */
    override val isPopupWindowsVisible: Boolean
        get() = htmlPopupView != null

    /**
     * Pull-to-refresh is allowed only when the web view exists, the fragment is in use and the
     * page is scrolled to the very top with no popup, menu, video URL or playing video. For
     * example, scrollY of 40 or an open hamburger menu each make it return false.
     */
    override fun isRefreshEnabled(): Boolean {
        return if (model.htmlView != null && AndroidUtils.isFragmentInUse(this)) {
            !((model.htmlView?.scrollY ?: 0) > 0 ||
                isPopupWindowsVisible ||
                model.isHamburgerMenuOpened ||
                isVideoPage ||
                isPlayingVideo)
        } else false
    }

    /**
     * Whole-string, case-insensitive match of a path segment video or videoredirect followed by
     * digits; a URL ending in /video/123/title matches, while one with /videos/123 does not.
     */
    private val isVideoPage: Boolean
        get() = VIDEO_URL_REGEXP.toRegex().matches(startUrl)

    /**
     * resumeVideo uses this to keep the player hidden while search or the hamburger menu covers
     * the page.
     */
    private val isOverlayOpened get() = globalSearchOpened || model.isHamburgerMenuOpened

    private var htmlPopupView: HtmlPopupView? = null

    /**
     * Built in setupAndStartVideo and attached to videoPlayerContainer only in resumeVideo, so it
     * can exist without being attached. killVideoPlayer and playNextContentCancelled clear it.
     */
    private var videoPlayerFragment: BonnierPlayerFragment? = null
    /**
     * The end screen shown in the video container after playback ends when next content is known;
     * restoreFragments finds it again by the "FRAGMENT_TAG" tag.
     */
    private var nextContentFragment: NextContentFragment? = null
    /**
     * Computed once in onCreate by checkIfOnStartPage; it makes picture-in-picture trigger for any
     * playing video and picks the start-page sticky-video config key.
     */
    private var isOnStartPage = false

    /**
     * Created in onCreate only when a context exists; every use is a safe call, so without it
     * casting checks read as not casting.
     */
    private var castPlayer: CastPlayer? = null
    private var mainViewModel: MainViewModel? = null

    /**
     * Current resume position of the local player, or 0 when there is none; switchToRemotePlayback
     * starts the cast stream from it.
     */
    private val resumeplayPosition get() = videoPlayerFragment?.getResumeplayPosition() ?: 0

    /**
     * Records orientation before any view exists and binds the host callbacks; a host that does
     * not implement PageCallbacks is only logged, not fatal.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        isLandscapeOrientation = context.resources?.configuration?.orientation != Configuration.ORIENTATION_PORTRAIT
        try {
            pageCallbacks = context as PageCallbacks
        } catch (e: ClassCastException) {
            Timber.e(e)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        isLandscapeOrientation = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT

        super.onConfigurationChanged(newConfig)
    }

    /**
     * restoreFragments runs first so player and end-screen fragments restored by the child
     * fragment manager after recreation are referenced before anything checks them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        restoreFragments()
        // A missing start URL becomes an empty string, which checkIfOnStartPage skips and which
        // leaves isOnStartPage false.
        startUrl = if (arguments?.getString(ARG_URL_START) != null) arguments?.getString(ARG_URL_START)!! else ""
        isBasePage = arguments?.getBoolean(ARG_IS_BASE_PAGE) ?: true
        tabItem = TabsSingleton.getByTitle(if (arguments?.getString(ARG_TAB) != null) requireArguments().getString(ARG_TAB)!! else "")
        pageId = arguments?.getInt(ARG_PAGE_ID) ?: 0
        popup = (arguments?.getBoolean(ARG_IS_POPUP)) ?: false
        globalSearchOpened = UrlPath.SEARCH.equalsUrlPath(startUrl)

        Timber.d("%s:onCreate", pageName)
        checkIfOnStartPage(startUrl)
        if (context != null) {
            // Reuses the web view kept in the model after a configuration change, so the loaded
            // page and its history survive; a new one is made only on first creation.
            if (model.htmlView == null) {
                model.htmlView = HtmlWebView(requireContext())
            }
            model.htmlView?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.application_background))
            castPlayer = CastPlayer(requireContext())
        }
        mainViewModel = if (activity != null) {
            ViewModelProvider(requireActivity()).get(MainViewModel::class.java)
        } else {
            null
        }

        // Tied to the fragment lifecycle rather than the view's. A visible page refreshes
        // personalization at once; a hidden one only sets the flag, and refreshPage consumes it on
        // the next onPageEnter.
        mainViewModel?.personalizationChangeTime?.observe(this, {
            if (isPageVisible) {
                model.personalizationChanged = false
                model.htmlView?.nativeBridge?.refreshPersonalization()
            } else {
                model.personalizationChanged = true
            }
        })
        castPlayer?.setCastStateListener { state ->
            Timber.d("onCastStateChanged - state: %s", CastState.toString(state))
            // Hand playback over to the cast device once it is connected
            if (state == CastState.CONNECTED) {
                switchToRemotePlayback()
            }
        }

        SifoAnalyticsTrackerClient.activateCookies(model.htmlView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.d("%s:onCreateView", pageName)
        _binding = FragmentPlayerPageBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Rebuilds the view side from model state each time the view is created, because the model and
     * web view outlive the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = Prefs(view.context.applicationContext)
        model.htmlView?.htmlCallbacks = this
        // The retained web view must have no parent here; onDestroyView removes it from the old
        // container, since Android throws when a view that already has a parent is added again.
        binding.webContainer.addView(model.htmlView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        refreshLayout(true)

        // The indicator is cleared right away; loading progress is then reported through the model
        // instead.
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false
            loadPage()
        }
        // The custom refresh layout asks this lambda each time, so the answer follows the current
        // scroll, popup and video state.
        binding.swipeRefresh.refreshDisabled = { isRefreshEnabled().not() }
        bottomSheetBehavior = BottomSheetBehavior.from(binding.playlist.playlistSheet)
        // Collapsing the expanded sheet leaves it visible only if player controls are showing;
        // otherwise hidePlayList may remove it.
        binding.playlist.showBrowserButton.setOnClickListener {
            if (bottomSheetBehavior.state == STATE_EXPANDED) {
                bottomSheetBehavior.state = STATE_COLLAPSED
                if (model.playerControlsVisible) {
                    showPlayList()
                } else {
                    hidePlayList()
                }
            } else {
                bottomSheetBehavior.state = STATE_EXPANDED
            }
        }
        // Only the expanded and collapsed states change the icon and background; dragging and
        // settling states are ignored.
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    STATE_EXPANDED -> {
                        binding.playlist.showBrowserButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0)
                        binding.playlist.root.background = ContextCompat.getDrawable(requireContext(), R.drawable.play_list_gradient)
                    }
                    STATE_COLLAPSED -> {
                        binding.playlist.showBrowserButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_list, 0, 0, 0)
                        binding.playlist.root.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.play_list_collapsed_background))
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        binding.playlist.playListRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.playlist.playListRecyclerView.adapter = playListAdapter
        // Tapping an item restarts playback with that item's id and title, with the page's start
        // URL as the page URL.
        playListAdapter.clickListener = (object : PlayListAdapter.ClickListener {
            override fun onItemClick(v: View, position: Int) {
                val item = playListAdapter.list[position] as PlayListItem
                setupAndStartVideo(item.id, item.title, startUrl)
            }
        })
        model.playList.observe(viewLifecycleOwner) { playList ->
            playListAdapter.selectedVideoId = playList.selectedVideoId
            playListAdapter.list = playList.list
        }

        // Restores floating mode and fullscreen constraints from the model, since a recreated view
        // starts from the layout's defaults.
        binding.playerPageConstraintLayout.floating = model.floatingVideoEnabled
        applyFullscreenVideoConstraints(model.isFullscreenEnabled)

        // After rotation the floating position must be measured again; if the container is not
        // laid out yet, a one-shot layout listener waits for real geometry and removes itself.
        if (isOrientationChanged) {
            binding.videoPlayerContainer.apply {
                if (this.isLaidOut && !isLayoutRequested) {
                    updateFloatingVideoPosition()
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            view?.removeOnLayoutChangeListener(this)
                            updateFloatingVideoPosition()
                        }
                    })
                }
            }
        }

        model.playList.observe(viewLifecycleOwner) { playList ->
            playListAdapter.selectedVideoId = playList.selectedVideoId
            playListAdapter.list = playList.list
        }
        // Only the visible page may change the activity-wide sharing state, so a hidden page
        // cannot overwrite what the toolbar shows for the visible one.
        model.sharingInfo.observe(viewLifecycleOwner) { sharingInfo ->
            if (isVisible) {
                mainViewModel?.enableSharing(sharingInfo.enabled)
            }
        }
        // Progress is forwarded only while visible, for the same reason as the sharing state.
        model.loadingProgress.observe(viewLifecycleOwner) { progress ->
            if (isVisible) {
                mainViewModel?.updateProgress(progress)
            }
        }
    }

    /**
     * Does nothing in landscape, where system UI handling makes the video fill the screen.
     * Fullscreen pins the container's bottom to the parent, drops the ratio and adds 150 raw
     * pixels of bottom padding; otherwise the bottom is unconstrained and the 16:9 ratio sets the
     * height, for example 1080 px wide gives 607.5 px.
     */
    private fun applyFullscreenVideoConstraints(isFullscreen: Boolean) {
        if (isLandscapeOrientation) {
            return
        }
        if (isFullscreen) {
            ConstraintSet().apply {
                clone(binding.playerPageConstraintLayout)
                clear(binding.videoPlayerContainer.id, ConstraintSet.BOTTOM)
                connect(binding.videoPlayerContainer.id, ConstraintSet.BOTTOM, binding.playerPageConstraintLayout.id, ConstraintSet.BOTTOM)
                applyTo(binding.playerPageConstraintLayout)
            }
            (binding.videoPlayerContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                dimensionRatio = null
                binding.videoPlayerContainer.layoutParams = this
            }
            binding.videoPlayerContainer.apply {
                setPadding(paddingLeft, paddingTop, paddingRight, 150)
            }
        } else {
            ConstraintSet().apply {
                clone(binding.playerPageConstraintLayout)
                clear(binding.videoPlayerContainer.id, ConstraintSet.BOTTOM)
                applyTo(binding.playerPageConstraintLayout)
            }
            (binding.videoPlayerContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                dimensionRatio = "16:9"
                binding.videoPlayerContainer.layoutParams = this
            }
            binding.videoPlayerContainer.apply {
                setPadding(paddingLeft, paddingTop, paddingRight, 0)
            }
        }
    }

    /**
     * The sheet appears only when all hold: the list has items, video is playing, and the screen
     * is landscape or fullscreen.
     */
    private fun showPlayList() {
        if (playListAdapter.list.isNotEmpty() && isPlayingVideo && (isLandscapeOrientation || model.isFullscreenEnabled)) {
            binding.playlist.playlistSheet.visibility = VISIBLE
        }
    }

    /**
     * Only hides in landscape and never while expanded, so a sheet the user opened stays on
     * screen.
     */
    private fun hidePlayList() {
        if (bottomSheetBehavior.state != STATE_EXPANDED && isLandscapeOrientation)
            binding.playlist.playlistSheet.visibility = GONE
    }

    /**
     * The flags are reset before switchToCoverView, which leaves videoViewHidden true, so the
     * following refreshLayout sees no playing video and leaves fullscreen.
     */
    private fun closePlayer() {
        model.floatingVideoEnabled = false
        model.isFullscreenEnabled = false
        model.playerControlsVisible = false
        hidePlayList()
        model.pushNext = null
        model.startedByNextContent = false
        binding.playerPageConstraintLayout.floating = false
        switchToCoverView()
        refreshLayout(true)
    }

    override fun onClosePlayerClicked() {
        closePlayer()
    }

    /**
     * Gives the web view the activity's target container for its video views, then tries to
     * reattach any player kept in the model or restored.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Timber.d("%s:onActivityCreated", pageName)
        if (activity?.isDestroyed == true) {
            return
        }
        activity?.findViewById<ViewGroup>(R.id.targetVideoContainer)?.let { videoContainer ->
            model.htmlView?.setVideoTargetView(videoContainer)
        }
        resumeVideo()
    }

    override fun mobileNavigationClick(component: String, label: String) {
        model.htmlView?.nativeBridge?.mobileNavigationClick(component, label)
    }

    /**
     * Runs each time the page becomes the visible one. The first visit, with lastUpdateTimeMs
     * still 0, does a full load; later visits go through refreshPage, which reloads only for base
     * pages after the interval.
     */
    override fun onPageEnter() {
        super.onPageEnter()

        // Applies a font size changed in settings while the page was hidden.
        val currentPercentage = prefs.fontSizePercentage
        if (model.htmlView?.settings == null || model.htmlView?.settings?.textZoom != currentPercentage) {
            model.htmlView?.settings?.textZoom = currentPercentage
        }

        model.htmlView?.trackingDisabled = false
        // Web timers are resumed only once a URL has been loaded.
        if (model.htmlView?.url != null && model.htmlView?.url?.isNotEmpty() == true) {
            model.htmlView?.nativeBridge?.activateTimers()
        }
        // Progress is set to 100 first; loadUrl resets it to 0 when a load actually starts.
        notifyPageProgress(100)
        refreshLayout(true)

        resumeVideo()

        if (model.lastUpdateTimeMs == 0L) {
            loadPage()
        } else {
            refreshPage()
        }

        pageCallbacks?.onPageEnter(tabItem, this as PageBaseFragment, isBasePage)
        model.htmlView?.visibility = VISIBLE
        model.htmlView?.nativeBridge?.checkForNewFeatures()
        mainViewModel?.enableSharing(model.sharingEnabled())
    }

    /**
     * Requires not casting, no standalone player visible and picture-in-picture supported. Then
     * any playing start-page video qualifies, a live one qualifies, and any other qualifies only
     * if it was started by hand or has volume, is not paused and is not showing an ad. Example: a
     * muted autoplay article video that is not live gives false.
     */
    private val shouldTriggerPip: Boolean
        get() {
            // The elvis operators bind tighter than the comparison, so a missing volume counts as
            // 0 and yields false.
            val isVolumeAboveZero = (videoPlayerFragment?.player?.audioVolume?.value ?: null) ?: (0f) > 0f
            val isMainPage = isPlayingVideo && isOnStartPage
            val isLiveVideo = if (isPlayingVideo) {
                videoPlayerFragment?.player?.isLive?.value == true || model.live
            } else {
                false
            }
            val shouldShowVideoInPip = if (isPlayingVideo && (model.manuallyTriggeredVideo || isVolumeAboveZero)) {
                // Parsed as (not paused, else false) and (not playing an ad, else false), so a
                // missing player gives false.
                videoPlayerFragment?.player?.isPaused?.value?.not() ?: false && videoPlayerFragment?.isPlayingAd?.not() ?: false
            } else false
            return if (castPlayer?.isCasting == false && StandalonePlayerActivity.isVisible().not() &&
                StandalonePlayerActivity.isPipSupported(activity?.applicationContext)
            ) {
                isMainPage || isLiveVideo || shouldShowVideoInPip
            } else false
        }

    /**
     * Picture-in-picture must be triggered before killVideo, because it reads the current player
     * fragment's arguments and takes over its player, and killVideo removes that fragment.
     */
    override fun onPageExit(tabChanged: Boolean, isLeavingApp: Boolean) {
        super.onPageExit(tabChanged, isLeavingApp)

        closePopupWindows()
        if (isLeavingApp.not() && shouldTriggerPip) {
            triggerStandalonePictureInPicture(null)
        }

        killVideo()

        // On a tab change an existing player is replaced by the cover image; on any other exit the
        // video view is hidden only if the page is not still showing under a dialog.
        if (tabChanged && videoPlayerFragment != null) {
            switchToCoverView()
        } else if (dialogOnTop(tabChanged).not()) {
            hideVideoView()
        }

        if (tabChanged) {
            model.htmlView?.onHideCustomView()
        }

        // Drops every child back-stack entry so a return to the page starts without stale child
        // fragments.
        childFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        model.htmlView?.trackingDisabled = true
        model.htmlView?.nativeBridge?.inactivateTimers()

        // The web view stays visible when a dialog only covers the page, so it does not flash
        // empty behind it.
        if (dialogOnTop(tabChanged).not()) {
            model.htmlView?.visibility = GONE
            Timber.d("onPageExit - Hide webview")
        } else {
            Timber.d("onPageExit")
        }
    }

    /**
     * Treats an exit on the same tab while the fragment is still user-visible and visible as being
     * covered, not left.
     */
    private fun dialogOnTop(tabChanged: Boolean) = tabChanged.not() && userVisibleHint && isVisible

    override fun onStop() {
        super.onStop()
        Timber.d("onStop - Hide webview")
        model.htmlView?.visibility = GONE
    }

    /**
     * Unlike killVideoPlayer, also forgets the video id, so resumeVideo and cast hand-off have
     * nothing to resume.
     */
    private fun killVideo() {
        killVideoPlayer()
        model.videoId = null
    }

    /**
     * commitAllowingStateLoss lets removal happen even after state has been saved, where a plain
     * commit would throw.
     */
    private fun killVideoPlayer() {
        childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG)?.let {
            childFragmentManager.beginTransaction().apply {
                remove(it)
                commitAllowingStateLoss()
            }
        }
        videoPlayerFragment = null
        model.videoViewHidden = true

        hideVideoPlayerHolder()
        // onToggleSystemControls ignores its argument and recomputes from isPlayingVideo, which is
        // now false unless an end screen started playback, so fullscreen UI is usually dropped.
        onToggleSystemControls(false)
    }

    /**
     * Clears startedByNextContent, then places the container either at the floating position for
     * the current scroll or at its layout position.
     */
    private fun showVideoPlayerHolder() {
        model.startedByNextContent = false
        if (useFloatingVideo) {
            updateFloatingVideoContainer(model.htmlView?.scrollY ?: 0)
        } else {
            binding.videoPlayerContainer.translationY = 0f
        }
        binding.videoPlayerContainer.visibility = VISIBLE
    }

    /**
     * INVISIBLE keeps the container's space in the layout; the call is skipped while an end-screen
     * start is in progress and after the binding is gone.
     */
    private fun hideVideoPlayerHolder() {
        if (model.startedByNextContent.not() && _binding != null) {
            binding.videoPlayerContainer.visibility = INVISIBLE
        }
    }

    /**
     * Always tears down the current player before any check, so a rejected request still ends
     * playback. startMuted false marks the video as started by hand, which later makes
     * picture-in-picture more likely.
     */
    private fun setupAndStartVideo(newVideoId: String?, assetTitle: String?, pageUrl: String? = null, live: Boolean = false, autoPlayed: Boolean = false, startMuted: Boolean = false) {
        model.videoId = newVideoId
        model.manuallyTriggeredVideo = !startMuted
        killVideoPlayer()

        val context = context
        // No video starts while search or the menu is open, without an id, or without a context;
        // the id stays stored in those cases except when it is null.
        if (globalSearchOpened || model.isHamburgerMenuOpened || model.videoId == null || context == null) {
            return
        }
        // NumberUtils.toInt returns 0 for text that is not a number, so ids like "abc", "0" or
        // "-5" are rejected and cleared.
        if (NumberUtils.toInt(model.videoId) <= 0) {
            Timber.e(pageName + ":setupAndStartVideo - Invalid videoId: " + model.videoId)
            model.videoId = null
            return
        }
        // While casting, the new id goes to the cast device and no local player is built.
        if (castPlayer?.isCasting == true) {
            switchToRemotePlayback()
            return
        }

        // Tells the page and the playlist which video is now current, so both highlight it.
        model.videoId?.let { videoId ->
            model.htmlView?.nativeBridge?.setCurrentPlayListVideo(videoId)
            model.selectPlayListVideo(videoId)
        }
        // killVideoPlayer has just cleared the reference, so a new fragment is built here with the
        // current account token, user id and ad setting.
        videoPlayerFragment = videoPlayerFragment ?: BonnierPlayerFragment.Builder().apply {
            assetId(model.videoId)
            token(account.getBbrToken())
            userId(account.getUserId())
            genericAds(account.isGenericAdsEnabled())
            assetTitle(assetTitle)
            live(live)
            pageUrl(pageUrl)
            assetAutoPlayed(autoPlayed)
            startMuted(startMuted)
        }.build()

        // A muted autoplay does not displace a video already playing in picture-in-picture; the
        // fragment is then only built, and attaching waits for a later resumeVideo.
        if (model.manuallyTriggeredVideo || StandalonePlayerActivity.isPipPlaying().not()) {
            StandalonePlayerActivity.finishCurrent(context, "resume vid")
            resumeVideo()
        }
    }

    /**
     * Counts as playing while the video view is shown or while an end-screen start is in progress.
     */
    override val isPlayingVideo get() = model.videoViewHidden.not() || model.startedByNextContent

    /**
     * Closes any running standalone player first. If the user has turned picture-in-picture off,
     * the app's system settings page opens instead; statuses other than off and supported do
     * nothing.
     */
    private fun triggerStandalonePictureInPicture(overrideStartWithAudio: Boolean?) {
        context?.apply {
            StandalonePlayerActivity.finishCurrent(this, "trigger new")
            when (StandalonePlayerActivity.checkPipSupportStatus(context)) {
                PipSupportedStatus.USER_TURNED_OFF -> {
                    applicationContext?.apply {
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", this.packageName, null)
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }.also { this@PlayerPage.startActivity(it) }
                    }
                }
                PipSupportedStatus.SUPPORTED -> {
                    // Nothing happens unless a player fragment with arguments exists, since its
                    // arguments seed the standalone player.
                    val args = videoPlayerFragment?.arguments
                    val fragment = videoPlayerFragment
                    if (args != null && fragment != null) {
                        val updatedBuilder = BonnierPlayerFragment.Builder(args).apply {
                            // An explicit override true starts with audio; without an override the
                            // standalone player starts muted exactly when the current volume is 0.
                            overrideStartWithAudio?.let {
                                startMuted(overrideStartWithAudio.not())
                            } ?: startMuted(fragment.player?.audioVolume?.value == 0f)
                        }
                        val updatedArgs = updatedBuilder.args
                        // The live player object is handed over and the fragment's reference is
                        // cleared, so this page no longer holds it.
                        StandalonePlayerActivity.setInheritedPlayer(fragment.player)
                        fragment.player = null

                        Intent(activity, StandalonePlayerActivity::class.java)
                            .putExtras(updatedArgs).also { intent -> this@PlayerPage.startActivity(intent) }
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun globalSearchInput(text: String) {
        model.htmlView?.nativeBridge?.globalSearchInput(text)
    }

    /**
     * Destroying the popup is followed by rebuilding the container with only the main web view,
     * which also removes the popup's view; one retry follows a failure, and the host is told only
     * if the page is visible.
     */
    override fun closePopupWindows() {
        if (htmlPopupView != null) {
            htmlPopupView?.destroy()
            htmlPopupView = null
            try {
                removeAndAddHtmlView()
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                Timber.e(t)
                try {
                    removeAndAddHtmlView()
                } catch (retryError: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    Timber.e(retryError)
                }
            }
            if (isPageVisible) {
                pageCallbacks?.onPagePopupViewClosed()
            }
        }
    }

    /**
     * The path is turned into a full URL with Config and opened as a new page with its flag set to
     * true.
     */
    override fun onHtmlOpenFullscreenPopup(path: String) {
        val url: String = Config.instance.getPageUrlWithPath(path)
        pageCallbacks?.onPageShouldOpenNewPage(tabItem, url, true, this as PageBaseFragment)
    }

    override fun onHtmlCloseFullscreenPopup(tab: Int) {
        pageCallbacks?.onPageCloseFullscreen(tab)
        showFullscreen(false)
    }

    override fun onHtmlConsentSettings() {
        val otPublishersHeadlessSDK = OTPublishersHeadlessSDK(requireContext())
        otPublishersHeadlessSDK.showPreferenceCenterUI(requireActivity())
    }

    /**
     * Only vertical changes move the floating player, and only when floating is in use, which
     * excludes landscape.
     */
    override fun onHtmlScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (useFloatingVideo && scrollY != oldScrollY) {
            updateFloatingVideoContainer(scrollY)
            updateFloatingVideoVisibility()
        }
    }

    override fun onHtmlVibrate() {
        context?.vibrate()
    }

    /**
     * Bumping the shared timestamp makes every page observing the activity's MainViewModel refresh
     * personalization, at once if visible or on its next refreshPage otherwise.
     */
    override fun onHtmlSyncCookies() {
        CookieHelper.syncCookies()
        mainViewModel?.personalizationChangeTime?.value = System.currentTimeMillis()
    }

    override fun onHtmlVideoPlayList(playList: ArrayList<PlayListItem>) {
        Timber.d("onHtmlVideoPlayList")
        model.refreshPlayList(playList)
    }

    override fun onHtmlAccountStatusUpdated(accountStatus: AccountStatus) {
        account.store(accountStatus)
        pageCallbacks?.onRefreshToolbar()
    }

    override fun onHtmlAccountLoggedOut() {
        account.remove()
        pageCallbacks?.onRefreshToolbar()
    }

    /**
     * removeAllViews drops the popup and anything else, leaving the main web view as the only
     * child at full size.
     */
    private fun removeAndAddHtmlView() {
        binding.webContainer.removeAllViews()
        binding.webContainer.addView(model.htmlView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Returns early when hidden or casting. An existing end screen only needs the container shown.
     * Otherwise a built player is shown unless an overlay is open, and attached if it is not the
     * fragment already under the player tag.
     */
    private fun resumeVideo() {
        Timber.d("%s:resumeVideo", pageName)
        if (isPageVisible.not() || castPlayer?.isCasting == true) {
            return
        }
        if (nextContentFragment != null) {
            showVideoPlayerHolder()
            refreshLayout(false)
            return
        }
        if (videoPlayerFragment != null) {
            model.videoViewHidden = isOverlayOpened
            if (model.videoViewHidden.not()) {
                showVideoPlayerHolder()
            } else {
                hideVideoPlayerHolder()
            }

            if (model.videoViewHidden.not()) {
                refreshLayout(false)

                val fragment = childFragmentManager.findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG)
                // The same instance already attached means nothing changed, so the push-next
                // request and constraint update below are skipped.
                if (videoPlayerFragment == fragment) {
                    return
                }
                if (videoPlayerFragment != null) {
                    try {
                        childFragmentManager.beginTransaction()
                            .replace(R.id.videoPlayerContainer,
                                videoPlayerFragment as Fragment, BonnierPlayerFragment.FRAGMENT_TAG
                            ).commit()
                    } catch (t: Throwable) {
                        Timber.e(t)
                    }
                }

                // Asks the page which content should follow this video; the answer arrives in
                // onHtmlPushNextContent and drives onPlaybackFinished.
                model.videoId?.apply {
                    model.htmlView?.nativeBridge
                        ?.requestPushNextContent(this)
                }
                applyFullscreenVideoConstraints(model.isFullscreenEnabled)
            }
        }
    }

    /**
     * Marks the video hidden without removing the player, so resumeVideo can show it again.
     */
    private fun hideVideoView() {
        Timber.d("hideVideoView")
        model.videoViewHidden = true
        hideVideoPlayerHolder()
        refreshLayout(true)
    }

    /**
     * Both steps read isPlayingVideo and orientation, so callers change the playback flags before
     * calling this.
     */
    private fun refreshLayout(showControls: Boolean) {
        onToggleSystemControls(showControls)
        updateLayout(isLandscapeOrientation.not())
    }

    /**
     * Clearing the remembered redirect lets the same Disqus redirect open a page again after the
     * user returns.
     */
    override fun onResume() {
        super.onResume()
        Timber.d("%s:onResume", pageName)
        model.disqusRedirectedUrl = null
        onHtmlPushNotificationStateRequested()
        castPlayer?.onResume()
    }

    override fun reauthenticate() {
        Timber.d("%s: reauthenticate", pageName)
        model.htmlView?.nativeBridge?.reauthenticate()
    }

    override fun isPopup(): Boolean {
        return popup
    }

    /**
     * Text size moves content, so the floating player's anchor is measured again after the zoom
     * change.
     */
    override fun updateFontSize() {
        model.htmlView?.settings?.textZoom = prefs.fontSizePercentage
        updateFloatingVideoPosition()
    }

    override fun share() {
        if (isVisible) {
            val sharingInfo = model.sharingInfo.value
            if (sharingInfo?.enabled == true) {
                model.htmlView?.nativeBridge
                    ?.trackEvent("article", "share", sharingInfo.subject, sharingInfo.url)
                context?.apply {
                    AndroidUtils.share(this, sharingInfo.subject, sharingInfo.url)
                }
            }
        }
    }

    override fun onVolumeChanged() {
        videoPlayerFragment?.unmute()
    }

    /**
     * During a configuration change the player is kept; otherwise a floating video scrolled out of
     * view is closed.
     */
    override fun onPause() {
        super.onPause()
        Timber.d("%s:onPause", pageName)

        castPlayer?.onPause()

        if (activity?.isChangingConfigurations != true) {
            onPauseInvisibleVideo()
        }
    }

    /**
     * Detaches the retained web view from its container before the binding is dropped, so
     * onViewCreated can add it to the next container.
     */
    override fun onDestroyView() {
        ((model.htmlView as View).parent as ViewGroup?)?.apply {
            removeAllViews()
        }

        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("%s:onDestroy", pageName)

        // The web view is kept in the model across a configuration change; on a real destroy its
        // callbacks are cut and it is reset and dropped.
        if (activity?.isChangingConfigurations != true) {
            model.htmlView?.apply {
                htmlCallbacks = null
                resetView()
            }
            model.htmlView = null
        }
        pageCallbacks = null
    }

    /**
     * Portrait always shows the web view; landscape hides it while video plays, so the video has
     * the screen.
     */
    private fun updateLayout(isPortraitLayout: Boolean) {
        if (AndroidUtils.isFragmentInUse(this)) {
            if (isPortraitLayout) {
                model.htmlView?.visibility = VISIBLE
            } else {
                model.htmlView?.visibility = if (isPlayingVideo) GONE else VISIBLE
            }
        }
    }

    override fun onVideoInitialized(assetId: String, assetTitle: String, autoPlayed: Boolean) {
        model.htmlView?.nativeBridge?.trackVideoInitialized(assetId, assetTitle, autoPlayed)
    }

    override fun onMetadataSet(assetId: String, assetTitle: String) {
        model.assetTitle = assetTitle
    }

    override fun onTrackEvent(category: String, action: String, label: String, value: String) {
        Timber.d("onTrackEvent")
        model.htmlView?.nativeBridge?.trackEvent(category, action, label)
    }

    override fun onPictureInPictureClicked() {
        Timber.d("onPictureInPictureClicked")
        triggerStandalonePictureInPicture(true)
    }

    override fun onVideoStarted(assetId: String, assetTitle: String, autoPlayed: Boolean) {
        model.htmlView?.nativeBridge?.trackVideoStarted(assetId, assetTitle, autoPlayed)
    }

    /**
     * Ignores controlsVisible. Example: portrait with fullscreen off gives false even while
     * playing, while landscape and playing gives true.
     */
    override fun onToggleSystemControls(controlsVisible: Boolean) {
        if (activity != null && isPageVisible) {
            if (popup) {
                showFullscreen(true)
            } else {
                showFullscreen((isLandscapeOrientation || model.isFullscreenEnabled) && isPlayingVideo)
            }
        }
    }

    /**
     * Leaving fullscreen also releases any forced orientation; both directions are reported to the
     * host only while the page is visible.
     */
    private fun showFullscreen(fullscreen: Boolean) {
        if (activity != null && isPageVisible) {
            if (fullscreen) {
                activity?.hideSystemUI()
            } else {
                activity?.showSystemUI()
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            pageCallbacks?.onPageSystemVisibilityChanged(this, fullscreen)
        }
    }

    /**
     * Controls appearing collapse the sheet before showPlayList decides whether it is visible.
     */
    override fun onPlayerControlsVisibilityChanged(visible: Boolean) {
        model.playerControlsVisible = visible
        if (visible) {
            bottomSheetBehavior.state = STATE_COLLAPSED
            showPlayList()
        } else {
            hidePlayList()
        }
    }

    /**
     * With known next content and the fragment in use, the end screen replaces the player in the
     * same container and the playlist is put away; otherwise the player closes.
     */
    override fun onPlaybackFinished() {
        if (AndroidUtils.isFragmentInUse(this) && model.pushNext != null) {
            nextContentFragment = NextContentFragment.newInstance(model.pushNext?.title, model.pushNext?.imageUrl)
            nextContentFragment?.let { fragment ->
                childFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.videoPlayerContainer, fragment, "FRAGMENT_TAG")
                    .commit()
            }
            bottomSheetBehavior.state = STATE_COLLAPSED
            hidePlayList()
        } else {
            model.pushNext = null
            closePlayer()
        }
    }

    /**
     * True when the web view exists and the URL is on the configured host and equals the tab's own
     * path.
     */
    private fun isHomePageUrlLoaded(url: String?): Boolean {
        val tabItem = tabItem
        return if (model.htmlView != null && Config.instance.isHostUrl(url) && tabItem != null && tabItem
                .equalsPath(url)
        ) true else false
    }

    /**
     * Matches URLs whose host part starts with one of the three listed names and that carry filter
     * as the first or a later query parameter, as in ?a=1&filter=2.
     */
    private fun isFilterUrl(url: String?): Boolean {
        url?.let {
            if (url!!.matches(FBK_FILTER_URL_REGEXP.toRegex())) {
                return true
            }
        }
        return false
    }

    override fun loadPage() {
        loadPage(false)
    }

    /**
     * An error page is retried with the URL that failed, unless that URL is the browser's own
     * error-data placeholder. Otherwise the tab's home URL is reloaded if it is showing, or
     * startUrl is loaded.
     */
    private fun loadPage(startedByNextContent: Boolean) {
        if (model.htmlView == null) {
            return
        }
        Timber.d("$pageName:loadPage")
        model.startedByNextContent = startedByNextContent
        closePopupWindows()
        // The failing URL is read and cleared together, so each failure triggers at most one
        // retry.
        val tmpFailingUrl = model.failingUrl
        model.failingUrl = null
        if (model.htmlView?.isShowingErrorPage == true && tmpFailingUrl != null &&
            !StringUtils.equalsIgnoreCase(tmpFailingUrl, "data:text/html,chromewebdata")) {
            loadUrl(tmpFailingUrl)
            return
        }
        if (isHomePageUrlLoaded(model.htmlView?.url)) {
            loadUrl(model.htmlView?.url)
        } else {
            loadUrl(startUrl)
        }
    }

    /**
     * Applies a pending personalization change, then reloads only when shouldRefreshPage allows
     * it, keeping the current URL if it is on the configured host.
     */
    private fun refreshPage() {
        if (model.htmlView != null) {
            Timber.d("$pageName:refreshPage")
            model.startedByNextContent = false
            model.failingUrl = null
            if (model.personalizationChanged) {
                model.personalizationChanged = false
                model.htmlView?.nativeBridge?.refreshPersonalization()
            }
            if (shouldRefreshPage()) {
                var url = model.htmlView?.url
                if (url != null && url.startsWith(Config.instance.host, true)) {
                    Timber.d("$pageName:refreshPage - url: $url")
                    loadUrl(url)
                } else {
                    url = startUrl
                    loadUrl(url)
                    Timber.d("$pageName:refreshPage - url: $url")
                }
            }
        }
    }

    /**
     * Base pages only. Example: last load 11 minutes ago is above the 600000 ms interval and
     * refreshes; 9 minutes ago does not.
     */
    private fun shouldRefreshPage(): Boolean {
        return System.currentTimeMillis() - model.lastUpdateTimeMs > PAGE_REFRESH_INTERVAL_MS && isBasePage
    }

    /**
     * Progress resets even for a null URL, but the timestamp moves only when a load starts, so the
     * refresh interval counts from the last real load.
     */
    override fun loadUrl(url: String?) {
        notifyPageProgress(0)
        if (url != null) {
            model.lastUpdateTimeMs = System.currentTimeMillis()
            model.htmlView?.loadWithUrl(url, true)
        }
    }

    override fun scrollToTop() {
        model.htmlView?.scrollTo(0, 0)
    }

    /**
     * The checks run in order: fullscreen, popup and menu claim back first, then home-page, filter
     * and error-page cases on non-base pages refuse it, and finally the web view's own history
     * decides.
     */
    override fun canGoBack(): Boolean {
        super.canGoBack()
        when {
            model.isFullscreenEnabled -> {
                return true
            }
            isPopupWindowsVisible -> {
                return true
            }
            model.isHamburgerMenuOpened -> {
                return true
            }
            model.htmlView == null -> {
                return false
            }
            isHomePageUrlLoaded(model.htmlView?.url) -> {
                return false
            }
            isBasePage.not() && isFilterUrl(if (model.htmlView != null) model.htmlView?.url else null) -> {
                return false
            }
            isBasePage.not() && model.htmlView?.isShowingErrorPage == true -> {
                return false
            }
            model.htmlView?.canGoBack() == true -> {
                return true
            }
            else -> return false
        }
    }

    /**
     * Back closes, in order: fullscreen player, popup history or popup, hamburger menu, and only
     * then web history.
     */
    override fun goBack() {
        super.goBack()
        if (model.isFullscreenEnabled) {
            closePlayer()
            return
        }
        if (isPopupWindowsVisible) {
            if (htmlPopupView!!.canGoBack().not()) {
                closePopupWindows()
            } else {
                htmlPopupView?.goBack()
            }
        } else if (model.isHamburgerMenuOpened) {
            model.htmlView?.nativeBridge?.closeHamburgerMenu()
            onHtmlHamburgerMenuClose()
        } else {
            if (canGoBack()) {
                // Video is torn down only when a history step will happen.
                killVideo()
            }
            model.htmlView?.onHideCustomView()
            if (model.htmlView != null) {
                // Go back past the leading blank entries in the history
                val history = model.htmlView?.backStackHistory
                // Example: a history of two blank entries then a page gives steps 2, so goBack(3);
                // a history of only blank entries leaves -1 and the page is refreshed instead.
                var steps = -1
                if (history != null) {
                    for (i in history.indices) {
                        if (StringUtils.equalsIgnoreCase(history[i], BLANK_PAGE_URL).not()) {
                            steps = i
                            break
                        }
                    }
                }
                if (model.htmlView?.canGoBack() == true && steps >= 0) {
                    model.htmlView?.goBack(steps + 1)
                } else {
                    refreshPage()
                }
            }
        }
    }

    /**
     * Lower values than the current one are dropped so the bar never moves back during a load; a
     * new load resets it through notifyPageProgress instead.
     */
    override fun onHtmlProgressChanged(url: String?, progress: Int) {
        if (activity != null && progress >= (model.loadingProgress.value ?: 0)) {
            notifyPageProgress(progress)
        }
    }

    /**
     * Finishing marks the load in the model, and the host is told only if the page is visible.
     */
    override fun onHtmlPageFinished(url: String) {
        Timber.d("$pageName:onHtmlPageLoaded - url: $url")

        if (activity != null) {
            model.htmlView?.nativeBridge?.checkForNewFeatures()
            model.loadingFinished(url)
            if (isPageVisible) {
                pageCallbacks?.onPageLoadCompleted(tabItem, url)
            }
        }
    }

    override fun onHtmlPageFailed(failingUrl: String) {
        Timber.d("$pageName:onHtmlPageFailed - FailingUrl: $failingUrl")
        model.loadingFailed(failingUrl)
    }

    override fun onHtmlPageStarted(url: String) {
        model.loadingStarted(url)
    }

    /**
     * Returning true means this method handled the URL and the web view must not load it; false
     * lets the web view load it itself.
     */
    override fun onHtmlShouldOverrideUrlLoading(url: String, redirect: Boolean): Boolean {
        Timber.d("onHtmlShouldOverrideUrlLoading: " + pageName + ":onHtmlShouldOverrideUrlLoading - url: " + url + ", redirect: " + redirect)
        val uri = Uri.parse(url)
        // Any non-http scheme is consumed here, even ones handleCustomUrlScheme does nothing with.
        if (uri.isHttpScheme().not()) {
            handleCustomUrlScheme(uri)
            return true
        }
        if (uri.isDisqus()) {
            return false
        }
        if (uri.isDisqusRedirect()) {
            try {
                val urlParameteString = uri.getQueryParameter("url")
                val decodedUrl = URLDecoder.decode(urlParameteString, "UTF-8")
                val redirectedUrl = decodedUrl.replaceFirst("www.".toRegex(), "android.")
                // The same redirect target is not opened twice in a row; onResume clears the
                // memory.
                if (redirectedUrl.equals(model.disqusRedirectedUrl, true).not()) {
                    model.disqusRedirectedUrl = redirectedUrl
                    model.disqusRedirectedUrl?.let { disqusRedirectedUrl ->
                        pageCallbacks?.onPageShouldOpenNewPage(tabItem, disqusRedirectedUrl, false, this as PageBaseFragment)
                    }
                }
            } catch (e: UnsupportedEncodingException) {
                Timber.e(e, "Failed to extract redirect url")
            }
            return true
        }
        if (uri.isIfragasatt() || uri.isIfragasattBankID()) {
            return false
        }
        // Internal links open as new pages built from the configured host and the link's path; any
        // query or fragment is dropped.
        if (uri.isInteralWeb()) {
            if (uri.isImage()) {
                Timber.d("onHtmlShouldOverrideUrlLoading: image link, do nothing.")
                return false
            }
            val host: String = Config.instance.host
            val path = uri.path
            val urlWithArgs = "$host$path"
            pageCallbacks?.onPageShouldOpenNewPage(tabItem, urlWithArgs, false, this as PageBaseFragment)
            return true
        }
        // External, Stryktipset and SvenskaSpelInBrowser links leave the app through a view
        // intent; failures are logged and still count as handled.
        if (uri.isExternalWeb() || uri.isStryktipset() || uri.isSvenskaSpelInBrowser()) {
            if (uri.isImage()) {
                Timber.d("onHtmlShouldOverrideUrlLoading: image link, do nothing.")
                return false
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (AndroidUtils.isFragmentInUse(this)) {
                try {
                    startActivity(intent)
                } catch (t: Throwable) {
                    Timber.e(t)
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            }
            return true
        }
        // Any other navigation closes the hamburger menu first.
        onHtmlHamburgerMenuClose()
        if (AndroidUtils.isFragmentInUse(this)) {
            val currentUrl = model.htmlView?.url
            // A redirect to the URL already shown is treated as a loop and replaced by the error
            // page.
            if (redirect && url.equals(currentUrl, true)) {
                Timber.d("onHtmlShouldOverrideUrlLoading - Too many redriects for url: %s", url)
                model.htmlView?.showErrorPage()
                return true
            }
            // Read as (non-base page and redirect) or filter URL; these load in place and become
            // the new startUrl.
            if (isBasePage.not() && redirect || isFilterUrl(url)) {
                startUrl = url
                model.htmlView?.loadWithUrl(url, true)
                return true
            }
            if (url.endsWith("/min-feed/?fullscreen=1", true)) {
                startUrl = url
                model.htmlView?.loadWithUrl(url, true)
                return true
            }
            // Any other different URL is offered to the host as a new page; if the host declines,
            // the web view loads it itself.
            if (url.equals(currentUrl, ignoreCase = true).not() &&
                pageCallbacks?.onPageShouldOpenNewPage(tabItem, url, false, this as PageBaseFragment) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Only mail and telephone links start an intent, and only while the fragment is in use; other
     * schemes are dropped.
     */
    private fun handleCustomUrlScheme(uri: Uri) {
        if (uri.isMailTo() && AndroidUtils.isFragmentInUse(this)) {
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            try {
                startActivity(intent)
            } catch (t: Throwable) {
                Timber.e(t)
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        }
        if (uri.isTelephone() && AndroidUtils.isFragmentInUse(this)) {
            val intent = Intent(Intent.ACTION_DIAL, uri)
            try {
                startActivity(intent)
            } catch (t: Throwable) {
                Timber.e(t)
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        }
    }

    /**
     * A new window for a URL containing the configured host is swallowed without opening anything;
     * others go through the normal routing as non-redirects.
     */
    override fun onHtmlShouldOverrideCreateWindow(url: String): Boolean {
        Timber.d("onHtmlShouldOverrideCreateWindow: %s", url)
        if (StringUtils.contains(url, Config.instance.host)) {
            Timber.d("onHtmlShouldOverrideCreateWindow: %s; exit, url contains %s", url, Config.instance.host)
            return true
        }
        return onHtmlShouldOverrideUrlLoading(url, false)
    }

    override fun onHtmlOnPassSharingInfo(sharingInfo: SharingInfo) {
        Timber.d("$pageName:onPassSharingInfo - text: ${sharingInfo.subject}, url: ${sharingInfo.url}")
        model.sharingUpdated(sharingInfo)
    }

    /**
     * Late calls after the view is gone are ignored. Floating requests store the decoded position
     * script and the start position in pixels; other requests set fullscreen from the settings;
     * both then start the video with the model's title and live flag.
     */
    override fun onHtmlPlayVideo(playSettings: PlaySettings) {
        val videoId = playSettings.videoId
        Timber.d("$pageName:onHtmlPlayVideo - videoId: $videoId, playSettings: $playSettings")
        if (_binding == null) {
            Timber.d("Skip as call came after onDestroyView and binding is null")
            return
        }
        if (playSettings.useFloatingVideo) {
            floatingVideoUpdatedPositionScript =
                URLDecoder.decode(playSettings.updatedPositionScript, "UTF-8")
            model.floatingVideoEnabled = true
            model.floatingVideoY = requireContext().dpToPx(playSettings.yPosition)
            binding.playerPageConstraintLayout.floating = true
            setupAndStartVideo(
                videoId, model.assetTitle, startUrl, model.live,
                false, playSettings.startMuted
            )
        } else {
            model.isFullscreenEnabled = playSettings.useFullscreen
            setupAndStartVideo(
                videoId, model.assetTitle, startUrl, model.live,
                false, playSettings.startMuted
            )
        }
    }

    override fun onHtmlKillVideo() {
        closePlayer()
    }

    override fun omHtmlNewFeatures(enabled: Boolean) {
        mainViewModel?.showNewFeatures(enabled)
    }

    override fun onHtmlPushNextContent(pushNext: NativeBridge.PushNext) {
        model.pushNext = pushNext
    }

    override fun onHtmlPersonalizationSearchOpen() {
        model.personalizedSearchOpened = true
        model.isHamburgerMenuOpened = false
    }

    override fun onHtmlPersonalizationSearchClose() {
        model.personalizedSearchOpened = false
    }

    /**
     * Loading the tab's home page, other than by reload, clears history, so back cannot go before
     * it.
     */
    override fun onHtmlUpdateVisitedHistory(url: String, isReload: Boolean) {
        if (isReload.not() && isHomePageUrlLoaded(url)) {
            model.htmlView?.clearHistory()
        }
    }

    /**
     * The popup is added on top of the main web view in the same container and receives the window
     * transport message, so the web view's new window loads into it.
     */
    override fun createHtmlPopupWindow(resultMsg: Message) {
        Timber.d("createHtmlPopupWindow")
        if (context != null) {
            htmlPopupView = HtmlPopupView(requireContext())
        }
        htmlPopupView?.attachTransport(resultMsg)
        htmlPopupView?.setHtmlPopupViewCallbacks(this)
        binding.webContainer.addView(htmlPopupView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        pageCallbacks?.onPagePopupViewOpened()
    }

    override fun onNewPageOpened() {
    }

    override fun onHtmlDoLogin() {
    }

    override fun onHtmlDoLogout() {
    }

    /**
     * Recorded as a non-fatal crash report, since this page does not expect the request.
     */
    override fun onHtmlLoginStateRequested() {
        Timber.e("onHtmlLoginStateRequested: should not request login state")
        val e = Throwable("should not request login state!")
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    override fun onHtmlErrorRetry() {
        loadPage()
    }

    override fun onHtmlTriggerSharing() {
        share()
    }

    /**
     * Skipped only when the web view's URL is an empty string; the page is told whether system
     * notifications are enabled.
     */
    override fun onHtmlPushNotificationStateRequested() {
        if (model.htmlView?.url?.isEmpty() != true) {
            this.activity?.apply {
                model.htmlView?.nativeBridge?.setPushNotificationState(
                    if (AndroidUtils.areNotificationsEnabled(this)) NativeBridge.NotificationState.ON else NativeBridge.NotificationState.OFF)
            }
        }
    }

    override fun onHtmlGoToPushNotificationSettings() {
        context?.apply {
            PushMessageUtils.showSystemNotificationSettings(this)
        }
    }

    override fun isArticle(): Boolean {
        return model.isArticle
    }

    /**
     * The video is hidden only while the page is visible, but any playing player is paused either
     * way.
     */
    override fun onHtmlHamburgerMenuOpen() {
        if (isPageVisible) {
            hideVideoView()
        }
        model.isHamburgerMenuOpened = true
        overlayOpened()
    }

    /**
     * A second close does nothing, so overlayClosed and its resume run once per open.
     */
    override fun onHtmlHamburgerMenuClose() {
        if (model.isHamburgerMenuOpened.not()) return
        model.isHamburgerMenuOpened = false
        overlayClosed()
    }

    override fun onHtmlSetVideoInfo(coverImageUrl: String, assetTitle: String, live: Boolean) {
        model.coverImageUrl = coverImageUrl
        model.assetTitle = assetTitle
        model.live = live
    }

    override fun onHtmlPopupShouldOverrideUrlLoading(url: String): Boolean {
        return onHtmlShouldOverrideUrlLoading(url, false)
    }

    override fun onHtmlPopupViewClosed() {
        htmlPopupView = null
        pageCallbacks?.onPagePopupViewClosed()
    }

    /**
     * The popup's file chooser only offers openable image content; the picked result is delivered
     * in startForResult.
     */
    override fun onHtmlPopupOpenFileChooser(callback: ValueCallback<Array<Uri>>) {
        filePathCallback = callback
        val getIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        startForResult.launch(getIntent)
    }

    override val isFullscreenEnabled: Boolean
        get() = model.isFullscreenEnabled

    override val isHamburgerMenuOpened: Boolean
        get() = model.isHamburgerMenuOpened

    /**
     * The next content is read before pushNext is cleared, then played as an autoplay with sound,
     * which counts as started by hand.
     */
    override fun playNextContentNow() {

        nextContentFragment?.let {
            childFragmentManager.beginTransaction()
                .remove(it)
                .commit()
        }
        nextContentFragment = null

        val videoId = model.pushNext?.videoId
        val title = model.pushNext?.title
        val pageUrl = Config.instance.getPageUrlWithPath(model.pushNext?.pageUrl ?: "")
        model.pushNext = null
        model.htmlView?.nativeBridge?.updateNextContentMetaData()
        setupAndStartVideo(videoId, title, pageUrl, autoPlayed = true)
    }

    /**
     * Clears the next content, player reference and id, then shows the cover image in place of
     * video.
     */
    override fun playNextContentCancelled() {

        nextContentFragment?.let {
            childFragmentManager.beginTransaction()
                .remove(it)
                .commit()
        }
        nextContentFragment = null

        model.pushNext = null
        videoPlayerFragment = null
        model.videoId = null
        hideVideoView()
        switchToCoverView()
    }

    /**
     * Pausing here is matched by overlayClosed, which resumes only if the player reports it was
     * playing.
     */
    private fun overlayOpened() {
        videoPlayerFragment?.pause()
    }

    private fun overlayClosed() {
        videoPlayerFragment?.apply {
            if (wasPlaying) {
                resume()
            }
        }
        model.wasPlaying = false
        resumeVideo()
    }

    /**
     * Uses the local player's position, so casting continues where local playback stopped.
     */
    private fun switchToRemotePlayback() {
        switchToRemotePlaybackAtPos(resumeplayPosition.toLong())
    }

    /**
     * The cover image replaces local video only when the cast device accepts the load.
     */
    private fun switchToRemotePlaybackAtPos(pos: Long) {
        model.videoId?.let { videoId ->
            castPlayer?.let {
                if (it.load(videoId, model.assetTitle, model.coverImageUrl, model.live, pos)) {
                    switchToCoverView()
                }
            }
        }
    }

    /**
     * Examples: a URL with an empty path or the path / gives true, a path like /x gives false, and
     * a malformed URL gives false; an empty string leaves the flag unchanged.
     */
    private fun checkIfOnStartPage(urlString: String) {
        try {
            if (urlString != "") {
                val url = URL(urlString)
                val pathLength = url.path.length > 0
                if (pathLength.not()) {
                    isOnStartPage = true
                    return
                }
                if (url.path == "/") {
                    isOnStartPage = true
                    return
                }
                // Reaching here means the path is non-empty and not /, so this always stores
                // false.
                isOnStartPage = pathLength.not()
            }
        } catch (e: Exception) {
            isOnStartPage = false
        }
    }

    private fun switchToCoverView() {
        killVideoPlayer()
        model.htmlView?.nativeBridge?.restoreCoverImage()
    }

    private fun notifyPageProgress(progress: Int) {
        model.updateProgress(progress)
    }

    /**
     * The bridge reports the position asynchronously; a null answer keeps the old Y, but the
     * container and visibility are still updated with the current scroll.
     */
    private fun updateFloatingVideoPosition() {
        if (useFloatingVideo) {
            floatingVideoUpdatedPositionScript?.let { script ->
                model.htmlView?.nativeBridge?.updatedPosition(script) { y ->
                    if (y != null && context != null) {
                        model.floatingVideoY = requireContext().dpToPx(y)
                    }
                    updateFloatingVideoContainer(model.htmlView?.scrollY ?: 0)
                    updateFloatingVideoVisibility()
                }
            }
        }
    }

    /**
     * Example: floatingVideoY of 500 and scrollY 200 give 299; scrollY 700 gives -201, which
     * applyStickyVideo may replace.
     */
    private fun updateFloatingVideoContainer(scrollY: Int) {
        if (_binding == null) {
            return
        }
        var posY = Math.max(model.floatingVideoY - 1f, 0f) - scrollY
        posY = applyStickyVideo(posY)
        binding.videoPlayerContainer.translationY = posY
    }

    /**
     * Once the player would move above the top, a Remote Config flag, different for the start
     * page, decides whether it sticks at the web view's visible position instead.
     */
    private fun applyStickyVideo(posY: Float): Float {
        return if (isOnStartPage) {
            if (posY < 0 && Firebase.remoteConfig.getBoolean("stickyVideoEnabledStartPage")) {
                model.htmlView?.visiblePositionY ?: posY
            } else {
                posY
            }
        } else {
            if (posY < 0 && Firebase.remoteConfig.getBoolean("stickyVideoEnabled")) {
                model.htmlView?.visiblePositionY ?: posY
            } else {
                posY
            }
        }
    }

    /**
     * Closing a floating player that has scrolled out of view happens on scroll only when Remote
     * Config enables it.
     */
    private fun updateFloatingVideoVisibility() {
        if (useFloatingVideo) {
            if (Firebase.remoteConfig.getBoolean("pauseInvisibleVideo")) {
                onPauseInvisibleVideo()
            }
        }
    }

    /**
     * Closes the whole player, not just pausing it, once the container no longer intersects the
     * web view.
     */
    private fun onPauseInvisibleVideo() {
        if (useFloatingVideo.not()) return
        val contentVisible = model.htmlView?.intersect(binding.videoPlayerContainer) ?: false
        if (contentVisible) return
        closePlayer()
    }

    override fun onAudioFocusLost() {}
    override fun onPageViewVisibilityChanged(orientationChanged: Boolean) {}

    /**
     * Floating only applies in portrait-type layouts; in landscape the video is shown fullscreen
     * instead.
     */
    private val useFloatingVideo get() = model.floatingVideoEnabled && isLandscapeOrientation.not()

    /**
     * Both lookups use safe casts, so a missing fragment or one of another type leaves the
     * reference null.
     */
    private fun restoreFragments() {
        videoPlayerFragment = childFragmentManager
            .findFragmentByTag(BonnierPlayerFragment.FRAGMENT_TAG) as? BonnierPlayerFragment
        nextContentFragment = childFragmentManager
            .findFragmentByTag("FRAGMENT_TAG") as? NextContentFragment
    }

    /**
     * Registered as a property initializer, which runs during construction, before the fragment is
     * created as the Activity Result API requires.
     */
    private val startForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            filePathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode, result.data
                )
            )
            filePathCallback = null
        }

    companion object {

        /**
         * Used by isFilterUrl; the host alternatives are matched anywhere after the scheme
         * separator.
         */
        private const val FBK_FILTER_URL_REGEXP = ".*://(android.fotbollskanalen|android.fotbollskanalen-dev|android.beta.fotbollskanalen).*(\\?filter=|&filter=).*"
        private const val VIDEO_URL_REGEXP = "(?i:.*/(video|videoredirect)/(\\d+)/?.*)"

        private const val BLANK_PAGE_URL = "about:blank"
        private const val ARG_URL_START = "ARG_URL_START"
        private const val ARG_TAB = "ARG_TAB"
        private const val ARG_IS_BASE_PAGE = "ARG_IS_BASE_PAGE"
        private const val ARG_PAGE_ID = "ARG_PAGE_ID"
        private const val ARG_IS_POPUP = "ARG_IS_POPUP"
        /**
         * Ten minutes: 10 × 60 × 1000 = 600000 ms.
         */
        private const val PAGE_REFRESH_INTERVAL_MS = (10 * 60 * 1000).toLong()
        /**
         * Non-base page for a tab; it follows redirects in place and never reloads on the timer.
         */
        fun newTopPage(startUrl: String?, tab: TabItem, pageId: Int): PlayerPage {
            val fragment = PlayerPage()
            val args = Bundle()
            args.putString(ARG_URL_START, startUrl)
            args.putBoolean(ARG_IS_BASE_PAGE, false)
            args.putString(ARG_TAB, tab.title)
            args.putInt(ARG_PAGE_ID, pageId)
            fragment.arguments = args
            return fragment
        }

        /**
         * Like newTopPage, but it also sets the popup flag, which forces fullscreen system UI.
         */
        fun newPopupPage(startUrl: String?, tab: TabItem, pageId: Int): PlayerPage {
            val fragment = PlayerPage()
            val args = Bundle()
            args.putString(ARG_URL_START, startUrl)
            args.putBoolean(ARG_IS_BASE_PAGE, false)
            args.putString(ARG_TAB, tab.title)
            args.putInt(ARG_PAGE_ID, pageId)
            args.putBoolean(ARG_IS_POPUP, true)
            fragment.arguments = args
            return fragment
        }

        /**
         * Base page for a tab; it reloads after the refresh interval when entered again.
         */
        fun newBasePage(startUrl: String, tab: TabItem, pageId: Int): PlayerPage {
            val fragment = PlayerPage()
            val args = Bundle()
            args.putString(ARG_URL_START, startUrl)
            args.putBoolean(ARG_IS_BASE_PAGE, true)
            args.putString(ARG_TAB, tab.title)
            args.putInt(ARG_PAGE_ID, pageId)
            fragment.arguments = args
            return fragment
        }
    }
}
