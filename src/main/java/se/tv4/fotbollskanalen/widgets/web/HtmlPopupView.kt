/*
 * Full-screen web popup that serves JavaScript requests to open a new window. The opener's
 * onCreateWindow hands over a Message, and attachTransport places this view's WebView in it so the
 * new window loads here. Popups can open further popups. Each child is added next to its parent's
 * WebView, shares the parent's HtmlPopupViewCallbacks, and is linked both ways through
 * htmlDialogView and parentPopupView. Back navigation goes to the newest child first, and only
 * closing the first popup in the chain notifies the host.
 */
package se.tv4.fotbollskanalen.widgets.web

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import java.io.File
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.utils.Config
import timber.log.Timber

/**
 * Construct a popup in a new view that covers the screen.
 * Used to handle JavaScript requests for new windows.
 */
class HtmlPopupView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * inflate with attachToRoot true returns the root, so this holds the popup itself; close
     * removes it through its parent.
     */
    private var container: ViewGroup? = null
    private var webView: WebView? = null
    /**
     * Shared with every child popup this one creates; set from outside through
     * setHtmlPopupViewCallbacks.
     */
    private var htmlPopupViewCallbacks: HtmlPopupViewCallbacks? = null
    /** HtmlDialogView created by a request from this one, since popups can open popups. */
    private var htmlDialogView: HtmlPopupView? = null
    /** HtmlPopupView that created this one, if any. */
    private var parentPopupView: HtmlPopupView? = null
    private var spinner: View? = null

    private val theWebChromeClient: WebChromeClient = object : WebChromeClient() {
            // The child takes the transport before it is added, full size, to the layout holding
            // the requesting WebView. Only the latest child is kept in htmlDialogView. Returning
            // true tells the WebView that a window will be supplied.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                Timber.d("onCreateWindow")
                val htmlPopupView = HtmlPopupView(this@HtmlPopupView.context)
                htmlPopupView.attachTransport(resultMsg)
                (view.parent as RelativeLayout?)?.addView(htmlPopupView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                htmlPopupView.htmlPopupViewCallbacks = this@HtmlPopupView.htmlPopupViewCallbacks
                htmlPopupView.parentPopupView = this@HtmlPopupView
                htmlDialogView = htmlPopupView

                return true
            }

            // Runs when the page calls window.close(); the popup removes itself from the screen
            // and from its parent's chain.
            override fun onCloseWindow(window: WebView) {
                super.onCloseWindow(window)
                close()
            }

            // Returning true means the host owns filePathCallback and is expected to answer it,
            // with null on cancel.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                Timber.d("onShowFileChooser")
                htmlPopupViewCallbacks?.onHtmlPopupOpenFileChooser(filePathCallback)
                return true
            }

            // Returning true marks the message as handled after logging it.
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                Timber.d("onConsoleMessage - " + cm.message() + "@" + cm.lineNumber() + cm.sourceId())
                return true
            }
        }

    private val theWebViewClient: WebViewClient = object : WebViewClient() {
            // With callbacks set, the host decides. If the host takes the URL, the popup closes
            // and the WebView does not load it. Without callbacks, the WebView's default handling
            // applies.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                htmlPopupViewCallbacks?.let {
                    val overrided = it.onHtmlPopupShouldOverrideUrlLoading(url)
                    if (overrided) {
                        this@HtmlPopupView.close()
                    }
                    return overrided
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            // The spinner shows from the start of each page load until it finishes.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                spinner?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                spinner?.visibility = View.INVISIBLE
            }

        }

    init {
        loadViews(context)
    }

    private fun loadViews(context: Context) {
        // The WebView and spinner only exist after this inflate, so the lookups and initWebView
        // must follow it.
        container = LayoutInflater.from(context).inflate(R.layout.html_popup_view, this, true) as ViewGroup
        webView = findViewById(R.id.html_popup_view_webview)
        spinner = findViewById(R.id.html_popup_view_spinner)

        webView?.let { initWebView(it) }
    }

    /**
     * Precondition: resultMsg is the message from onCreateWindow, with a WebViewTransport as obj.
     * Setting the transport's webView and sending the message makes the opener load the new window
     * into this popup.
     */
    fun attachTransport(resultMsg: Message) {
        val webViewTransport = resultMsg.obj as WebView.WebViewTransport?
        webViewTransport?.webView = webView
        resultMsg.sendToTarget()
    }

    /**
     * True when the newest child popup, checked recursively down the chain, or this popup's own
     * WebView has history to go back to.
     */
    fun canGoBack(): Boolean {
        if(htmlDialogView?.canGoBack() == true) {
            return true
        }

        return webView?.canGoBack() == true
    }

    /**
     * Back is applied to the deepest popup. A child with history goes back, and a child without
     * history is closed and unlinked. Only when there is no child does this WebView go back.
     */
    fun goBack() {
        htmlDialogView?.let {
            if (it.canGoBack()) {
                // Let child consume the key event
                it.goBack()
            } else {
                // Close the ChildHtmlDialogView since it has no back link left
                it.close()
                htmlDialogView = null
            }
        } ?: run {
            webView?.goBack()
        }
    }

    /**
     * Removes this view from its parent. The parent's link is cleared only while it still points
     * here, since a newer child may have replaced it. Only a popup without a parent reports
     * onHtmlPopupViewClosed. The WebView is not destroyed here; destroy() does that.
     */
    internal fun close() {
        (container?.parent as ViewGroup?)?.removeView(this)
        parentPopupView?.let { if (it.htmlDialogView === this) it.htmlDialogView = null }
        if (parentPopupView == null) htmlPopupViewCallbacks?.onHtmlPopupViewClosed()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(webView: WebView) {
        // The popup itself can take focus in touch mode, and its long-click listener returns
        // false, so a long press is not consumed.
        isFocusableInTouchMode = true
        isFocusable = true
        isLongClickable = true
        setOnLongClickListener { false }
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are allowed for this WebView; the CookieManager instance is shared
        // across the process.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        val dbDir = context.getDir("databases", Context.MODE_PRIVATE).path
        val appCacheDir = File(Config.instance.webViewAppCacheDir)
        if (!appCacheDir.exists()) {
            val result = appCacheDir.mkdirs()
            Timber.d("setupSettings - path already exists: %s for %s", result, Config.instance.webViewAppCacheDir)
        }
        // Multiple windows plus automatic window opening let pages in the popup open further
        // popups through onCreateWindow. LOAD_CACHE_ELSE_NETWORK serves cached resources even when
        // expired, going to the network only on a miss. Media may start without a user gesture.
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            javaScriptEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = false
            domStorageEnabled = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            pluginState = WebSettings.PluginState.ON_DEMAND
            pluginState = WebSettings.PluginState.ON
            domStorageEnabled = true
            databaseEnabled = true
            databasePath = dbDir
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
        }
        // Installing both clients here connects the popup's window, file, navigation and spinner
        // handling to this WebView.
        webView.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webChromeClient = theWebChromeClient
            webViewClient = theWebViewClient
        }
    }

    /**
     * Stops loading, detaches the chrome client and destroys the WebView. Nulling the fields turns
     * later calls on them into no-ops. The view stays in its parent; removal is close()'s job.
     */
    fun destroy() {
        webView?.stopLoading()
        webView?.webChromeClient = null
        webView?.destroy()
        webView = null
        htmlPopupViewCallbacks = null
    }

    fun setHtmlPopupViewCallbacks(htmlPopupViewCallbacks: HtmlPopupViewCallbacks) {
        this.htmlPopupViewCallbacks = htmlPopupViewCallbacks
    }

    /**
     * Implemented by the host: file chooser requests, URL overrides (true closes the popup) and
     * the close of the first popup in the chain.
     */
    interface HtmlPopupViewCallbacks {
        fun onHtmlPopupOpenFileChooser(filePathCallback: ValueCallback<Array<Uri>>)
        fun onHtmlPopupShouldOverrideUrlLoading(url: String): Boolean
        fun onHtmlPopupViewClosed()
    }
}
