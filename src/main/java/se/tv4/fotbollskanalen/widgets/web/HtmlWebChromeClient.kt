/*
 * Chrome client for an HtmlWebView that routes window-open requests to the host, shows HTML5
 * fullscreen video in videoView and forwards load progress. A new window can be vetoed per link
 * URL before the host is asked to supply one. The fullscreen view and its callback are kept
 * between onShowCustomView and onHideCustomView, so refreshCustomView can add the view again. The
 * owner sets videoView, which must contain a videoContainer ViewGroup.
 */
package se.tv4.fotbollskanalen.widgets.web

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.extensions.hideSystemUI
import se.tv4.fotbollskanalen.extensions.showSystemUI
import timber.log.Timber

class HtmlWebChromeClient(private val htmlWebView: HtmlWebView) : WebChromeClient() {
	private var videoCustomViewCallback: CustomViewCallback? = null
	var videoView: ViewGroup? = null
	private var videoCustomView: View? = null

	override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
		Timber.d("onConsoleMessage - " + cm.message() + "@" + cm.lineNumber() + cm.sourceId())
		return true
	}

	/**
	 * Returns false, refusing the window, when there are no host callbacks or no view. The hit
	 * test gives the URL of the tapped link; for example, a target=_blank anchor yields
	 * SRC_ANCHOR_TYPE with its href in extra.
	 */
	override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
		Timber.d("onCreateWindow")
		if (htmlWebView.htmlCallbacks == null || view == null) {
			return false
		}
		var fallbackPopupUrl: String? = null
		view.hitTestResult?.run {
			if (type != WebView.HitTestResult.UNKNOWN_TYPE) {
				when (type) {
					WebView.HitTestResult.EMAIL_TYPE, WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
						fallbackPopupUrl = extra
					}
					WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
						// The link target of an image link is only available through the focus node
						val popupMsg = Handler().obtainMessage()
						view.requestFocusNodeHref(popupMsg)
						fallbackPopupUrl = popupMsg.data.getString("url")
					}
				}

				fallbackPopupUrl?.let {
					Timber.d("onCreateWindow - Checking if popup url should be overriden: %s", it)
					htmlWebView.htmlCallbacks?.let { callbacks ->
						if (callbacks.onHtmlShouldOverrideCreateWindow(it)) {
							// The host took the link URL itself, so no window is created.
							return false
						}
					}
				}
			}
		}
		// Also reached when no link URL is known, for example on an UNKNOWN_TYPE hit. Returning
		// true promises the WebView a window through resultMsg.
		htmlWebView.htmlCallbacks?.createHtmlPopupWindow(resultMsg)
		return true
	}

	/**
	 * Adds the current fullscreen view again. Its parent is emptied of every child, not just the
	 * video, and onShowCustomView runs again with the saved callback. Does nothing when no view is
	 * shown.
	 */
	fun refreshCustomView() {
		if (videoCustomView == null) {
			return
		}

		Timber.d("refreshCustomView")
		(videoCustomView?.parent as ViewGroup?)?.removeAllViews()
		onShowCustomView(videoCustomView, videoCustomViewCallback)
	}

	/**
	 * Saves the view and callback for refresh and hide, hides the system UI and adds the view to
	 * videoContainer before making videoView visible.
	 */
	override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
		Timber.d("onShowCustomView")
		videoCustomViewCallback = callback
		videoCustomView = view
		(videoView?.context as FragmentActivity?)?.hideSystemUI()
		videoView?.findViewById<ViewGroup>(R.id.videoContainer)?.addView(view)
		videoView?.visibility = View.VISIBLE
	}

	override fun onHideCustomView() {
		super.onHideCustomView()
		Timber.d("onHideCustomView")
		// Guard so that a hide with no shown view, or a second hide, does nothing beyond the base
		// call.
		if (videoCustomView == null) {
			return
		}

		// The WebView is told the view is gone before it is detached; clearing the fields
		// afterwards makes refreshCustomView a no-op.
		videoCustomViewCallback?.onCustomViewHidden()
		(videoView?.context as FragmentActivity?)?.showSystemUI()
		(videoCustomView?.parent as ViewGroup?)?.removeAllViews()
		videoCustomView = null
		videoCustomViewCallback = null

		// The web view's scroll is read now and set back when the 400 ms fade-out of videoView
		// ends. At that point videoView is also set to GONE and the web view is made visible.
		val lastScrollY = htmlWebView.scrollY
		videoView?.apply {
			clearAnimation()
			alpha = 1f
			animate().alpha(0f).setInterpolator(AccelerateInterpolator()).setDuration(400).setListener(object:
                AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					videoView?.clearAnimation()
					videoView?.visibility = View.GONE
					htmlWebView.scrollY = lastScrollY
					htmlWebView.visibility = View.VISIBLE
				}
			}).start()
		}
    }

	override fun onProgressChanged(view: WebView, progress: Int) {
		// Progress of about:blank is not forwarded; a null url is passed through as is.
		if ("about:blank".equals(view.url, ignoreCase = true)) {
			Timber.d("onProgressChanged - blank page detected")
			return
		}

			htmlWebView.htmlCallbacks?.onHtmlProgressChanged(view.url, progress)
	}
}
