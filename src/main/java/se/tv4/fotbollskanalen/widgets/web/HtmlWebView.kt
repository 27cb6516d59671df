/*
 * Sets up a nested-scrolling WebView for the app's web content, with JavaScript, DOM storage,
 * databases, third-party cookies and a JavaScript interface named Android_JS backed by
 * NativeBridge. Load state lives in the paired HtmlWebViewClient. loadWithUrl, reload, resetView
 * and showErrorPage each stop the current load and reset that client's flags before loading, so
 * the client's onPageFinished starts from a known state. Fullscreen video is handled by
 * HtmlWebChromeClient. Scroll changes from here and page lifecycle events from the client both go
 * to htmlCallbacks.
 */
package se.tv4.fotbollskanalen.widgets.web

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import java.io.ByteArrayInputStream
import java.io.File
import se.tv4.fotbollskanalen.utils.Config
import timber.log.Timber

class HtmlWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : NestedScrollingWebView(context, attrs, defStyle) {

    /**
     * Receives scroll events from this view and page events from the client; while null, those
     * events are dropped.
     */
    var htmlCallbacks: HtmlCallbacks? = null
    /**
     * Built with this view so the client can read htmlCallbacks and call showErrorPage back on it.
     */
    private val htmlWebViewClient = HtmlWebViewClient(this)
    private val htmlWebChromeClient = HtmlWebChromeClient(this)

    val nativeBridge = NativeBridge(this)
    /**
     * Passes straight through to the client, which holds the flag.
     */
    var trackingDisabled: Boolean
        get() = htmlWebViewClient.trackingDisabled
        set(value) {
            htmlWebViewClient.trackingDisabled = value
        }

    /**
     * Compares the current URL with the asset error page, ignoring case; false while url is null.
     */
    val isShowingErrorPage: Boolean
        get() = url?.equals(HTML_ERROR_PAGE, true) ?: false

    /**
     * The hit rect is in parent coordinates, so this is the view's top offset within its parent,
     * not a scroll position.
     */
    val visiblePositionY: Float
        get() {
            val rect = Rect()
            getHitRect(rect)
            return rect.top.toFloat()
        }

    init {
        initViews()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initViews() {
        // Software layering is used only when the config asks to exclude hardware acceleration for
        // web views.
        if (Config.instance.excludeHwAccForWebview()) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
        isFocusableInTouchMode = true
        isFocusable = true
        isLongClickable = true
        setOnLongClickListener { false }
        // Private app directory that is handed to setDatabasePath below.
        val databases = context.getDir("databases", Context.MODE_PRIVATE).path
        val appCache = File(Config.instance.webViewAppCacheDir)
        // The app-cache directory is created if it is missing, and the mkdirs result is only
        // logged.
        if (!appCache.exists()) {
            val result = appCache.mkdirs()
            Timber.d("setupSettings - path already exists: $result for ${Config.instance.webViewAppCacheDir}")
        }
        settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            defaultTextEncodingName = "utf-8"
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = false
            domStorageEnabled = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            @Suppress("DEPRECATION")
            useWideViewPort = true
            @Suppress("DEPRECATION")
            pluginState = WebSettings.PluginState.ON_DEMAND
            @Suppress("DEPRECATION")
            pluginState = WebSettings.PluginState.ON
            @Suppress("DEPRECATION")
            setEnableSmoothTransition(true)
            @Suppress("DEPRECATION")
            setDatabasePath(databases)
            // Cache is preferred at first setup; loadWithUrl and onPageFinished switch to
            // LOAD_DEFAULT, and showErrorPage switches to LOAD_NO_CACHE.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            domStorageEnabled = true
            databaseEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false

            Timber.d("User-agent: %s", userAgentString)
        }
        overScrollMode = View.OVER_SCROLL_NEVER
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        webChromeClient = htmlWebChromeClient
        webViewClient = htmlWebViewClient
        // Page scripts reach nativeBridge through the global name Android_JS.
        addJavascriptInterface(nativeBridge, "Android_JS")
    }

    /**
     * Sets reset and clearHistory so that when about:blank finishes, the client wipes history and
     * returns before any htmlCallbacks event fires, so listeners never see the reset.
     */
    fun resetView() {
        stopLoading()
        htmlWebViewClient.isPageLoaded = false
        htmlWebViewClient.pageLoadFailed = false
        htmlWebViewClient.clearHistory = true
        htmlWebViewClient.reset = true
        loadUrl("about:blank")
    }

    fun onHideCustomView() {
        htmlWebChromeClient.onHideCustomView()
    }

    fun setVideoTargetView(videoTargetView: ViewGroup) {
        htmlWebChromeClient.videoView = videoTargetView
        htmlWebChromeClient.refreshCustomView()
    }

    /**
     * Lists URLs from the current entry back to the oldest, newest first, leaving out forward
     * entries. For example, entries A, B, C with current index 1 give [B, A]. The list is empty
     * when there is no history or no current index.
     */
    val backStackHistory: List<String>
        get() {
            val list = ArrayList<String>()

            val backForwardList = copyBackForwardList()

            if (backForwardList.size == 0)
                return list

            val stackCurrentIndex = backForwardList.currentIndex

            if (stackCurrentIndex < 0)
                return list

            var stackIndex = stackCurrentIndex

            while (stackIndex >= 0) {
                val item = backForwardList.getItemAtIndex(stackIndex)
                list.add(item.url)
                stackIndex--
            }

            return list
        }

    /**
     * Clearing failingUrl and the failure flags keeps an earlier error from being reported for
     * this load. With clearHistory true, the client wipes the back stack on the next
     * onPageFinished.
     */
    fun loadWithUrl(startUrl: String, clearHistory: Boolean) {
        Timber.d("loadWithUrl - url: $startUrl, clearHistory: $clearHistory")
        stopLoading()
        htmlWebViewClient.clearHistory = clearHistory
        htmlWebViewClient.isPageLoaded = false
        htmlWebViewClient.pageLoadFailed = false
        htmlWebViewClient.failingUrl = null

        settings?.cacheMode = WebSettings.LOAD_DEFAULT

        // While this is false, any web URL that shouldOverrideUrlLoading sees is treated as a
        // redirect.
        htmlWebViewClient.loadingFinished = false

        loadUrl(startUrl)
    }

    /**
     * The client calls this when it detects a failure. It forces a history clear so the error page
     * is left as the only entry, and it keeps failingUrl so the client can still report it.
     */
    fun showErrorPage() {
        Timber.d("showErrorPage")
        stopLoading()
        htmlWebViewClient.clearHistory = true
        htmlWebViewClient.isPageLoaded = false
        htmlWebViewClient.pageLoadFailed = false
        settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        loadUrl(HTML_ERROR_PAGE)
    }

    /**
     * Resets the same load flags as loadWithUrl but leaves history and cache mode unchanged.
     */
    override fun reload() {
        Timber.d("reload")
        stopLoading()
        htmlWebViewClient.isPageLoaded = false
        htmlWebViewClient.pageLoadFailed = false
        htmlWebViewClient.failingUrl = null
        htmlWebViewClient.loadingFinished = false

        super.reload()
    }

    /**
     * Returns false while a history clear is pending, because that back stack will be wiped when
     * the current page finishes.
     */
    override fun canGoBack(): Boolean {
        return super.canGoBack() && !htmlWebViewClient.clearHistory
    }

    fun goBack(steps: Int) {
        Timber.d("goBack - steps: %s", steps)

        // A step count of zero or less becomes one step back; for example, steps 3 gives -3 and
        // steps 0 gives -1.
        val backSteps = -(if (steps <= 0) 1 else steps)

        super.goBackOrForward(backSteps)
    }

    override fun onScrollChanged(l: Int, t: Int, oldL: Int, oldT: Int) {
        super.onScrollChanged(l, t, oldL, oldT)
        htmlCallbacks?.onHtmlScrollChanged(l, t, oldL, oldT)
    }

    /**
     * Compares both views' visible rectangles in screen coordinates and returns true when they
     * overlap.
     */
    fun intersect(view: View): Boolean {
        val viewRect = Rect()
        view.getGlobalVisibleRect(viewRect)
        val ownRect = Rect()
        getGlobalVisibleRect(ownRect)
        return ownRect.intersect(viewRect)
    }

    companion object {
        const val WEBVIEW_PAGELOADED_PERCENTAGE = 50

        /**
         * Compared case-insensitively by isShowingErrorPage and by the client, so that a failure
         * on this page itself does not start another error load.
         */
        const val HTML_ERROR_PAGE: String = "file:///android_asset/errorpage/index.html"

        // Empty body returned for blocked requests
        val EMPTY = ByteArrayInputStream("".toByteArray())
    }
}
