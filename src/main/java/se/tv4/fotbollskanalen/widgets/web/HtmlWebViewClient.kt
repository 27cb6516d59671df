/*
 * Tracks the load state of one HtmlWebView and turns WebView callbacks into htmlCallbacks events.
 * The loadingFinished and redirect flags mark navigations that begin before the current page
 * finishes, so onPageFinished returns early for those intermediate pages. Errors for main-frame or
 * configured-host URLs set pageLoadFailed and failingUrl. onPageFinished then loads the local
 * error page through showErrorPage and reports onHtmlPageFailed, and it does the same when the
 * finished page's title matches a known error title. HtmlWebView writes flags such as
 * clearHistory, reset and isPageLoaded before each load, and this client consumes them once the
 * page finishes.
 */
package se.tv4.fotbollskanalen.widgets.web

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import org.apache.commons.lang.StringUtils
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.DebugUtils
import timber.log.Timber

class HtmlWebViewClient(private val htmlWebView: HtmlWebView) : WebViewClient() {

    /**
     * Starts true so that a URL override before any page has started is not taken for a redirect.
     */
    var loadingFinished = true
    private var redirect = false
    var isPageLoaded: Boolean = false
    var pageLoadFailed: Boolean = false
    var reset = false
    var clearHistory = false
    private val debugLogLoadingError = true
    var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Reported to onHtmlPageFailed. For HTTP errors it holds the view's current URL; for network
     * errors it holds the failing request URL.
     */
    var failingUrl: String? = null
    var trackingDisabled: Boolean = false

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        Timber.d("doUpdateVisitedHistory - url: $url,isReload: $isReload")
        htmlWebView.htmlCallbacks?.onHtmlUpdateVisitedHistory(url, isReload)
    }

    /**
     * Returns true on both paths, so the WebView itself never follows the link: either
     * htmlCallbacks handles it, or this view stops and loads the URL so onPageStarted and the
     * redirect flag track it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val isWebUrl = url.matches("(http:|https:).*".toRegex())

        // A web URL requested while a page is still loading is treated as a redirect
        if (!loadingFinished && isWebUrl)
            redirect = true

        Timber.d("shouldOverrideUrlLoading - url: $url, redirect: $redirect")

        // When callbacks take a web URL, redirect is cleared so the next onPageFinished in this
        // view is not skipped as a redirect.
        if (htmlWebView.htmlCallbacks?.onHtmlShouldOverrideUrlLoading(url, redirect) == true) {
            if (isWebUrl)
                redirect = false

            return true
        }

        view.stopLoading()
        view.loadUrl(url)

        return true
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        Timber.d("onReceivedHttpError")
        super.onReceivedHttpError(view, request, errorResponse)

        // Only main-frame errors with an HTML body count; subresource and non-HTML errors are
        // ignored.
        if (request == null || !request.isForMainFrame)
            return

        if (errorResponse == null || errorResponse.mimeType != "text/html")
            return

        // Only URLs that start with the configured host, ignoring case, mark the load as failed;
        // onPageFinished acts on the flag later.
        if (request.url?.toString()?.startsWith(Config.instance.host, true) == true) {
            failingUrl = view?.url?.toString()
            pageLoadFailed = true

            if (debugLogLoadingError)
                trackLoadError(request.url.toString(), errorResponse.statusCode, errorResponse.reasonPhrase)
        }
    }

    override fun onLoadResource(view: WebView, url: String) {
        super.onLoadResource(view, url)

        // When the page loads this stub script, the web-view JavaScript from
        // OTPublishersHeadlessSDK is evaluated in the page; a null result injects nothing.
        if (url.endsWith("otSDKStub.js", true)) {
            val otPublishersHeadlessSDK = OTPublishersHeadlessSDK(view.context)
            val otConsentJS = otPublishersHeadlessSDK.getOTConsentJSForWebView()
            if (otConsentJS!=null){
                view.evaluateJavascript(otConsentJS, null)
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // Marks a load in progress, so web URL overrides until onPageFinished count as redirects.
        loadingFinished = false
        Timber.d("onPageStarted - url: $url, bitmap: ${favicon != null}, redirect: $redirect")
        htmlWebView.htmlCallbacks?.onHtmlPageStarted(url)
    }

    /**
     * Blocked URLs get an empty text/plain response; all other URLs get the default handling.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        var intercept = super.shouldInterceptRequest(view, url)

        if (shouldInterceptTracking(url)) {
            Timber.d("shouldInterceptRequest - Blocked: %s", url)
            intercept = WebResourceResponse("text/plain", "utf-8", HtmlWebView.EMPTY)
        }

        return intercept
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        val title: String = view.title?.trim() ?: ""
        Timber.d("onPageFinished - title: $title, url: $url, redirect: $redirect")

        // Runs before the redirect check, so even the first page of a redirect chain consumes the
        // pending clear.
        if (clearHistory) {
            clearHistory = false
            view.clearHistory()
        }

        // Intermediate redirect pages exit before loadingFinished is set, so the load still counts
        // as in progress.
        if (redirect) {
            redirect = false
            Timber.d("onPageFinished - redirect exit")
            return
        }

        loadingFinished = true

        // Ends the about:blank load from resetView without notifying listeners.
        if (reset) {
            reset = false
            return
        }

        val context = view.context

        if (DebugUtils.appIsInDebugMode(context)) {
            val backForwardList = view.copyBackForwardList()
            if (backForwardList.currentIndex != -1 && backForwardList.size > 0) {
                for (index in 0..backForwardList.currentIndex) {
                    val historyItem = backForwardList.getItemAtIndex(index)

                    if (historyItem == null)
                        Timber.d("onPageFinished - stack: null")
                    else
                        Timber.d("onPageFinished - stack: %s", historyItem.url)
                }
                Timber.d("onPageFinished - Stack end")
            }
        }

        // Restores normal caching after showErrorPage's LOAD_NO_CACHE or the initial
        // LOAD_CACHE_ELSE_NETWORK.
        view.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // For example, the host returns a text/html 500 for an https URL: onReceivedHttpError sets
        // the flag, and this branch loads the error page and reports the stored failingUrl. If the
        // finished URL is not http(s), the flag stays set and no callback fires.
        if (pageLoadFailed) {

            if ((url.startsWith("http://", true) || url.startsWith("https://", true))
                && !url.equals(HtmlWebView.HTML_ERROR_PAGE, true)
            ) {
                pageLoadFailed = false
                isPageLoaded = false
                (view as HtmlWebView).showErrorPage()
                // showErrorPage leaves failingUrl in place, so it is still set here; a null value
                // is reported as an empty string.
                htmlWebView.htmlCallbacks?.onHtmlPageFailed(failingUrl ?: "")
            }

        } else {

            // With no callbacks set, neither the title check nor the success path runs, and
            // isPageLoaded stays unchanged.
            htmlWebView.htmlCallbacks?.let {

                // Titles of known error pages count as a failed load, except on the local error page
                if ((StringUtils.startsWithIgnoreCase(title, "HTTP Error")
                    || StringUtils.startsWithIgnoreCase(title, "Webpage not available")
                    || StringUtils.startsWithIgnoreCase(title, "Service Unavailable")
                    || StringUtils.startsWithIgnoreCase(title, "The service is unavailable")
                    || StringUtils.startsWithIgnoreCase(title, "Charles Error Report")
                    || StringUtils.equalsIgnoreCase(title, "about:error_socket_page"))
                    && !StringUtils.equalsIgnoreCase(url, HtmlWebView.HTML_ERROR_PAGE)
                ) {
                    pageLoadFailed = false
                    isPageLoaded = false

                    (view as HtmlWebView).showErrorPage()
                    htmlWebView.htmlCallbacks?.onHtmlPageFailed(url)

                    if (debugLogLoadingError)
                        trackLoadError(url, 0, "")
                    return
                }

                isPageLoaded = true
                pageLoadFailed = false

                // Reports the view's current URL, which can differ from the url argument; it is
                // empty when null.
                it.onHtmlPageFinished(view.url ?: "")
            }
        }
    }

    /**
     * Records a failure only for configured-host URLs that are the page itself, meaning the view
     * has no URL yet, is on that URL, or is showing the error page. Other errors are only logged.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failureUrl: String?) {
        Timber.d("onReceivedError - errorCode: $errorCode, description: $description, failingUrl: $failureUrl")

        if (failureUrl?.startsWith(Config.instance.host, true) == true) {
            if (view?.url == null
                || view?.url?.equals(failureUrl, true) == true
                || view?.url?.equals(HtmlWebView.HTML_ERROR_PAGE, true) == true
            ) {
                failingUrl = failureUrl
                pageLoadFailed = true

                if (debugLogLoadingError)
                    trackLoadError(failureUrl, errorCode, description)
            }
        }
    }

    private fun trackLoadError(url: String, code: Int, reason: String) {
        val logString = "trackLoadError - url: $url, code: $code, reason: $reason"
        Timber.d(logString)
    }

    /**
     * Passes the request URL as failureUrl to the older overload, so both error paths share the
     * same host and page filtering.
     */
    override fun onReceivedError(view: WebView?, resourceRequest: WebResourceRequest, resourceError: WebResourceError) {
        Timber.d("onReceivedError")
        onReceivedError(view, resourceError.errorCode, resourceError.description.toString(), resourceRequest.url.toString())
    }

    private fun shouldInterceptTracking(url: String): Boolean {
        return false
    }
}
