/*
 * Shows an ad page in a full-screen WebView, taking its address from the EXTRA_ADURL intent extra,
 * with JavaScript and zoom enabled. The WebViewClient shows a spinner when a page starts loading
 * and hides it when loading finishes. Loading stops on pause.
 */
package se.tv4.fotbollskanalen.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import se.tv4.common.activity.ActivityBase
import se.tv4.fotbollskanalen.databinding.Tv4playVideoplayerLayoutAdviewerBinding

class AdViewActivity : ActivityBase() {

    private lateinit var binding: Tv4playVideoplayerLayoutAdviewerBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Tv4playVideoplayerLayoutAdviewerBinding.inflate(layoutInflater)
        this.setContentView(binding.root)

        // With no extras or no EXTRA_ADURL value, adUrl stays null and nothing is loaded, leaving
        // a blank WebView.
        val bundle = intent.extras
        var adUrl: String? = null
        if (bundle != null) {
            adUrl = bundle.getString(EXTRA_ADURL)
        }

        binding.webView.settings.javaScriptEnabled = true
        // Overview mode together with a wide viewport scales the page to fit the screen width.
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.setSupportZoom(true)

        // Every page start, including each hop of a redirect, shows the spinner, and each finish
        // hides it again.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showProgressDialog()
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                dismissProgressDialog()
            }
        }

        if (adUrl != null) {
            binding.webView.loadUrl(adUrl)
        }
    }

    /**
     * Stopping before super.onPause keeps the page from loading in the background while the
     * activity is not shown.
     */
    override fun onPause() {
        binding.webView.stopLoading()
        super.onPause()
    }

    private fun showProgressDialog() {
        // Views are left alone once the activity is finishing; the visibility check below skips
        // redundant updates.
        if (!isFinishing) {
            if (binding.spinner.progressBar.visibility != View.VISIBLE) {
                binding.spinner.progressBar.visibility = View.VISIBLE
            }
        }
    }

    private fun dismissProgressDialog() {
        if (!isFinishing) {
            if (binding.spinner.progressBar.visibility != View.GONE) {
                binding.spinner.progressBar.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Key callers must use when putting the ad URL into the launching intent.
         */
        const val EXTRA_ADURL = "se.tv4.fotbollskanalen.adurl"
    }
}
