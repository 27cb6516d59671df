/*
 * Connects an Android WebView page to native code in both directions. Outgoing calls build a
 * JavaScript statement naming a function under the page's Bonnier.Fotbollskanalen modules and
 * escape each string argument into a single-quoted literal. Most of them pass it to evaluateJS,
 * which runs it without reading a result; updatedPosition and checkForNewFeatures instead read the
 * value back. Incoming calls arrive through the @JavascriptInterface methods, which log, sometimes
 * parse JSON or HTML, and then post the matching htmlCallbacks method onto the main looper.
 * htmlCallbacks is read only when each posted block runs, so whatever callbacks are set at that
 * moment receive the event, or none do if it is null.
 */
package se.tv4.fotbollskanalen.widgets.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.core.text.HtmlCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils
import se.tv4.fotbollskanalen.account.AccountStatus
import se.tv4.fotbollskanalen.player.PlayListItem
import timber.log.Timber
import java.lang.reflect.Type

/**
 * Holds no state besides the handler; every call goes through the one HtmlWebView it is built
 * with, which also supplies htmlCallbacks.
 */
class NativeBridge(private val htmlWebView: HtmlWebView) {
    /**
     * Methods invoked from JavaScript run on a WebView background thread, so each callback into
     * the app is posted through this handler to run on the main looper.
     */
    private val uiThreadHandler = Handler(Looper.getMainLooper())

    /**
     * The WebView hands back the script's value JSON-encoded, so a number such as 312.5 arrives as
     * the text 312.5 and parses. A script yielding null arrives as the text null, makes toFloat
     * throw, and ends in result(null). If the WebView passes a null string, result is never
     * called. A throw from evaluateJavascript itself also gives result(null).
     */
    fun updatedPosition(script: String, result: (Float?) -> Unit) {
        try {
            htmlWebView.evaluateJavascript(script) { newValue ->
                if (newValue != null) {
                    try {
                        result(newValue.toFloat())
                    } catch (ex: Throwable) {
                        Timber.e(ex)
                        result(null)
                    }
                }
            }
        } catch (ex: Throwable) {
            Timber.e(ex)
            result(null)
        }
    }

    /**
     * The stored flag comes back JSON-encoded, so a stored true arrives wrapped in quotes;
     * stripping them leaves true, which toBoolean turns into true. A missing key yields the text
     * null and nothing is reported. Any other stored string, such as yes, is reported as false.
     */
    fun checkForNewFeatures() {
        try {
            htmlWebView.evaluateJavascript("localStorage.getItem('new_features');") { result ->
                Timber.d("checkForNewFeatures - result: $result")
                if (result != null) {
                    try {
                        if (result != "null") {
                            val fixed = result.replace("\"", "")
                            uiThreadHandler.post {
                                htmlWebView.htmlCallbacks?.omHtmlNewFeatures(fixed.toBoolean())
                            }
                        }
                    } catch (ex2: Throwable) {
                        Timber.e(ex2)
                    }
                }
            }
        } catch (ex: Throwable) {
            Timber.e(ex)
        }
    }

    /**
     * escapeJavaScript keeps a quote inside a value, such as O'Neil becoming O\'Neil, from ending
     * the single-quoted literal early. The defaults are empty strings, so omitted arguments reach
     * the page as ''.
     */
    fun trackEvent(category: String? = "", action: String? = "", label: String? = "", value: String? = "") {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.TrackEvent('${StringEscapeUtils.escapeJavaScript(category)}', '${StringEscapeUtils.escapeJavaScript(action)}', '${StringEscapeUtils.escapeJavaScript(label)}', '${StringEscapeUtils.escapeJavaScript(value)}');")
    }

    /**
     * assetAutoPlayed is inserted unquoted, so the page receives the JavaScript boolean true or
     * false rather than a string; the same holds for trackVideoInitialized.
     */
    fun trackVideoStarted(assetId: String, assetTitle: String, assetAutoPlayed: Boolean) {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.TrackVideoStarted('${StringEscapeUtils.escapeJavaScript(assetId)}', '${StringEscapeUtils.escapeJavaScript(assetTitle)}', $assetAutoPlayed);")
    }

    fun trackVideoInitialized(assetId: String, assetTitle: String, assetAutoPlayed: Boolean) {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.TrackVideoInitialized('${StringEscapeUtils.escapeJavaScript(assetId)}', '${StringEscapeUtils.escapeJavaScript(assetTitle)}', $assetAutoPlayed);")
    }

    fun mobileNavigationClick(component: String, label: String) {
        evaluateJS("Bonnier.Fotbollskanalen.TrackingModule.MobileNavigationClick('${StringEscapeUtils.escapeJavaScript(component)}', '${StringEscapeUtils.escapeJavaScript(label)}');")
    }

    fun requestPushNextContent(assetId: String) {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.RequestPushNextContent('${StringEscapeUtils.escapeJavaScript(assetId)}');")
    }

    fun setCurrentPlayListVideo(assetId: String) {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.SetCurrentPlayListVideo('${StringEscapeUtils.escapeJavaScript(assetId)}');")
    }

    /**
     * Surrounding whitespace is trimmed before escaping, so "  Malmö " is sent as 'Malmö'.
     */
    fun globalSearchInput(text: String) {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.GlobalSearchInput('${StringEscapeUtils.escapeJavaScript(
                StringUtils.trimToEmpty(text))}');")
    }

    /**
     * OFF is sent as off_android rather than off, and ON as on. The when has no else branch, so
     * adding a NotificationState value requires adding its string here.
     */
    fun setPushNotificationState(notificationState: NotificationState) {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.SetPushNotificationState('${when (notificationState) {
            NotificationState.ON -> "on"
            NotificationState.OFF -> "off_android"
        }}');")
    }

    fun restoreCoverImage() {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.RestoreCoverImage();")
    }

    /**
     * The page function is KillHamburgerMenu, not a name matching this method, so trace it by the
     * JavaScript name.
     */
    fun closeHamburgerMenu() {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.KillHamburgerMenu();")
    }

    /**
     * No timer state is tracked here; each call to this or inactivateTimers is sent to the page
     * even if it repeats the previous one.
     */
    fun activateTimers() {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.ActivateTimers();")
    }

    fun inactivateTimers() {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.InactivateTimers();")
    }

    fun reauthenticate() {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.Reauthenticate();")
    }

    fun refreshPersonalization() {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.RefreshPersonalization();")
    }

    fun updateNextContentMetaData() {
        evaluateJS("Bonnier.Fotbollskanalen.NativeBridgeModule.UpdateNextContentMetaData();")
    }

    /**
     * Runner for every outgoing call except updatedPosition and checkForNewFeatures. The full
     * script is logged, run with no result callback, and any throw is logged and reported to
     * Crashlytics instead of reaching the caller.
     */
    private fun evaluateJS(script: String) {
        Timber.d("onConsoleMessage - evaluateJS: %s", script)
        try {
            htmlWebView.evaluateJavascript(script, null)
        } catch (ex: Throwable) {
            Timber.e(ex)
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * JavascriptInterface:
     */

    @JavascriptInterface
    fun onGdprInfoUpdated(gdprJson: String) {
        // The JSON is only logged; nothing is parsed or posted.
        Timber.d("onGdprInfo (Not used anymore) - gdprJson: $gdprJson")
    }

    /**
     * Sharing text may contain HTML, which is converted to plain text, so <b>Mål</b> &amp; mer
     * becomes Mål & mer. If conversion throws, the raw text is shared unchanged. The url is passed
     * through as given.
     */
    @JavascriptInterface
    fun onPassSharingInfo(text: String, url: String) {
        Timber.d("onPassSharingInfo - text: $text, url: $url")
        var sharingText = text
        try {
            sharingText = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        } catch (ex: Throwable) {
            Timber.e(ex)
        }
        val sharingInfo = SharingInfo(true, sharingText, url)
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlOnPassSharingInfo(sharingInfo)
        }
    }

    /**
     * Two-argument form beside the single-JSON overload below. It builds PlaySettings from the id
     * and fullscreen flag with false as the second argument, where onPlayFloatingVideo passes
     * true.
     */
    @JavascriptInterface
    @Deprecated("Remove once backend is upgraded")
    fun onPlayVideo(videoId: String, useFullscreen: Boolean) {
        Timber.d("onPlayVideo - videoId: %s, useFullscreen: %s", videoId, useFullscreen)
        val playSettings = PlaySettings(videoId, false, useFullscreen)
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlPlayVideo(playSettings)
        }
    }

    /**
     * posY and the page script are stored in PlaySettings. updatedPosition is the method here that
     * can evaluate such a script and read back a Float.
     */
    @JavascriptInterface
    @Deprecated("Remove once backend is upgraded")
    fun onPlayFloatingVideo(videoId: String, posY: Float, updatedPositionScript: String) {
        Timber.d("onPlayFloatingVideo - videoId: %s, posY: %s, updatedPositionScript: %s", videoId, posY, updatedPositionScript)
        val playSettings = PlaySettings(videoId, true, yPosition = posY, updatedPositionScript = updatedPositionScript)
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlPlayVideo(playSettings)
        }
    }

    /**
     * A value such as 12345 parses as an Int and becomes a bare-id PlaySettings; anything else is
     * parsed as a PlaySettings JSON object. Only JSON syntax errors are caught, and a null parse
     * result posts nothing.
     */
    @JavascriptInterface
    fun onPlayVideo(playSettingsJson: String) {
        Timber.d("onPlayVideo - playSettingsJson: %s", playSettingsJson)
        try {
            // A plain integer is a bare video id rather than a JSON object
            val playSettings = if (playSettingsJson.toIntOrNull() != null) {
                PlaySettings(playSettingsJson)
            } else {
                Gson().fromJson(playSettingsJson, PlaySettings::class.java)
            }
            if (playSettings != null) {
                uiThreadHandler.post {
                    htmlWebView.htmlCallbacks?.onHtmlPlayVideo(playSettings)
                }
            }
        } catch (ex: JsonSyntaxException) {
            Timber.e(ex)
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    @JavascriptInterface
    fun onKillVideo() {
        Timber.d("onKillVideo")
        try {
            uiThreadHandler.post {
                htmlWebView.htmlCallbacks?.onHtmlKillVideo()
            }
        } catch (ex: JsonSyntaxException) {
            Timber.e(ex)
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * An empty assetId drops the event without any callback. Arguments are reordered into
     * PushNext, with nextContentUrl becoming pageUrl and assetTitle becoming title.
     */
    @JavascriptInterface
    fun onPushNextContent(assetId: String, assetTitle: String, imageUrl: String, nextContentUrl: String) {
        Timber.d("onPushNextContent - assetId: $assetId, assetTitle: $assetTitle, imageUrl: $imageUrl, nextContentUrl: $nextContentUrl")
        if (assetId.isEmpty()) return
        val pushNext = PushNext(assetId, nextContentUrl, assetTitle, imageUrl)
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlPushNextContent(pushNext)
        }
    }

    /**
     * Two-argument form for pages that send no live flag; it forwards the text false, so the
     * callback receives isLive false.
     */
    @JavascriptInterface
    fun setVideoInfo(coverImageUrl: String, assetTitle: String) {
        Timber.d("onHtmlSetVideoInfo - coverImageUrl: $coverImageUrl, assetTitle: $assetTitle")
        setVideoInfo(coverImageUrl, assetTitle, "false")
    }

    @JavascriptInterface
    fun openFullscreenPopup(path: String) {
        Timber.d("onHtmlSetVideoInfo - openFullscreenPopup: $path")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlOpenFullscreenPopup(path)
        }
    }

    @JavascriptInterface
    fun closeFullscreenPopup(tab: Int) {
        Timber.d("onHtmlSetVideoInfo - closeFullscreenPopup: $tab")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlCloseFullscreenPopup(tab)
        }
    }

    /**
     * isLive arrives as text. toBoolean gives true only for true in any letter case, so 1 or yes
     * count as not live.
     */
    @JavascriptInterface
    fun setVideoInfo(coverImageUrl: String, assetTitle: String, isLive: String) {
        Timber.d("onHtmlSetVideoInfo - coverImageUrl: $coverImageUrl, assetTitle: $assetTitle, isLive: $isLive")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlSetVideoInfo(coverImageUrl, assetTitle, isLive.toBoolean())
        }
    }

    /**
     * Only logs, and no callback is posted; onPersonalizationChanged below behaves the same.
     */
    @JavascriptInterface
    fun onPushEventChanged() {
        Timber.d("onPushEventChanged - Not implemented!")
    }

    @JavascriptInterface
    fun onPersonalizationChanged() {
        Timber.d("onPersonalizationChanged - Not implemented!")
    }

    /**
     * This method and the no-argument relays down to accountLoggedOut carry no data. Each one logs
     * and posts the onHtml-prefixed htmlCallbacks counterpart, for example doLogin to
     * onHtmlDoLogin.
     */
    @JavascriptInterface
    fun onPersonalizationSearchOpen() {
        Timber.d("onPersonalizationSearchOpen")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlPersonalizationSearchOpen()
        }
    }

    @JavascriptInterface
    fun onPersonalizationSearchClose() {
        Timber.d("onPersonalizationSearchClose")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlPersonalizationSearchClose()
        }
    }

    @JavascriptInterface
    fun onLoginStateRequested() {
        Timber.d("onLoginStateRequested")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlLoginStateRequested()
        }
    }

    @JavascriptInterface
    fun doLogin() {
        Timber.d("doLogin")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlDoLogin()
        }
    }

    @JavascriptInterface
    fun doLogout() {
        Timber.d("doLogout")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlDoLogout()
        }
    }

    @JavascriptInterface
    fun onErrorRetry() {
        Timber.d("onErrorRetry")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlErrorRetry()
        }
    }

    @JavascriptInterface
    fun onTriggerSharing() {
        Timber.d("onTriggerSharing")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlTriggerSharing()
        }
    }

    @JavascriptInterface
    fun onPushNotificationStateRequested() {
        Timber.d("onPushNotificationStateRequested")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlPushNotificationStateRequested()
        }
    }

    @JavascriptInterface
    fun onGoToPushNotificationSettings() {
        Timber.d("onGoToPushNotificationSettings")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlGoToPushNotificationSettings()
        }
    }

    @JavascriptInterface
    fun onHamburgerMenuOpen() {
        Timber.d("onHtmlHamburgerMenuOpen")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlHamburgerMenuOpen()
        }
    }

    @JavascriptInterface
    fun onHamburgerMenuClose() {
        Timber.d("onHtmlHamburgerMenuClose")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlHamburgerMenuClose()
        }
    }

    @JavascriptInterface
    fun accountLoggedOut() {
        Timber.d("onHtmlAccountLoggedOut")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlAccountLoggedOut()
        }
    }

    /**
     * The JSON is parsed into AccountStatus before posting. A syntax error is logged and reported
     * to Crashlytics, and a null parse result posts nothing.
     */
    @JavascriptInterface
    fun accountStatusUpdated(accountStatusJson: String) {
        Timber.d("onHtmlAccountStatusUpdated - accountStatusJson: $accountStatusJson")
        try {
            val accountStatus = Gson().fromJson(accountStatusJson, AccountStatus::class.java)
            if (accountStatus != null) {
                uiThreadHandler.post {
                    htmlWebView.htmlCallbacks?.onHtmlAccountStatusUpdated(accountStatus)
                }
            }
        } catch (ex: JsonSyntaxException) {
            Timber.e(ex)
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * The generic list type is taken from VideoPlayListArrayType, since a plain class literal
     * would lose the PlayListItem element type. Syntax errors are only logged here, not reported
     * to Crashlytics as they are in accountStatusUpdated.
     */
    @JavascriptInterface
    fun videoPlayList(playListJson: String) {
        Timber.d("videoPlayList - playListJson: $playListJson")
        try {
            val arrayType: Type = VideoPlayListArrayType().type
            val videoPlayList: ArrayList<PlayListItem> = Gson().fromJson(playListJson, arrayType)
            uiThreadHandler.post {
                htmlWebView.htmlCallbacks?.onHtmlVideoPlayList(videoPlayList)
            }
        } catch (ex: JsonSyntaxException) {
            Timber.e(ex)
        }
    }

    /**
     * Like the relays above, this method and the two after it carry no data and only post to
     * htmlCallbacks.
     */
    @JavascriptInterface
    fun onVibrate() {
        Timber.d("onVibrate")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlVibrate()
        }
    }

    @JavascriptInterface
    fun onSyncCookies() {
        Timber.d("onSyncCookies")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlSyncCookies()
        }
    }

    @JavascriptInterface
    fun consentSettings() {
        Timber.d("consentSettings")
        uiThreadHandler.post {
            htmlWebView.htmlCallbacks?.onHtmlConsentSettings()
        }
    }

    /**
     * Built by onPushNextContent, whose argument order differs from this one: assetId fills
     * videoId, nextContentUrl fills pageUrl, and assetTitle fills title.
     */
    data class PushNext(
            val videoId: String?,
            val pageUrl: String?,
            val title: String?,
            val imageUrl: String?
    )

    /**
     * Mapped to page strings in setPushNotificationState, where ON becomes on and OFF becomes
     * off_android.
     */
    enum class NotificationState {
        ON, OFF
    }
}
