/*
 * Receives events from the web layer so a host screen can react to them. The events cover page
 * loading and navigation, login state, video playback, sharing, menus, popups and push settings.
 * HtmlWebChromeClient calls into it for window creation, for vetoing a window per link URL and for
 * load progress.
 */
package se.tv4.fotbollskanalen.widgets.web

import android.os.Message
import se.tv4.fotbollskanalen.account.AccountStatus
import se.tv4.fotbollskanalen.player.PlayListItem

interface HtmlCallbacks {
    /**
     * Gets the Message from WebChromeClient.onCreateWindow; HtmlPopupView.attachTransport can
     * complete it by placing a WebView in it and sending it.
     */
    fun createHtmlPopupWindow(resultMsg: Message)
    fun onHtmlDoLogin()
    fun onHtmlDoLogout()
    fun onHtmlPageStarted(url: String)
    fun onHtmlPageFinished(url: String)
    fun onHtmlPageFailed(failingUrl: String)
    fun onHtmlShouldOverrideUrlLoading(url: String, redirect: Boolean): Boolean
    fun onHtmlUpdateVisitedHistory(url: String, isReload: Boolean)
    fun onHtmlSetVideoInfo(coverImageUrl: String, assetTitle: String, live: Boolean)
    fun onHtmlPlayVideo(playSettings: PlaySettings)
    fun onHtmlVideoPlayList(playList: ArrayList<PlayListItem>)
    fun onHtmlAccountStatusUpdated(accountStatus: AccountStatus)
    fun onHtmlTriggerSharing()
    fun onHtmlSyncCookies()
    fun onHtmlLoginStateRequested()
    fun onHtmlAccountLoggedOut()
    /**
     * url is the WebView's current URL and may be null; HtmlWebChromeClient skips about:blank
     * pages.
     */
    fun onHtmlProgressChanged(url: String?, progress: Int)
    fun onHtmlScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    fun onHtmlVibrate()
    fun onHtmlKillVideo()
    /**
     * Returning true makes HtmlWebChromeClient refuse the new window for this link URL.
     */
    fun onHtmlShouldOverrideCreateWindow(url: String): Boolean
    fun onHtmlConsentSettings()
    fun onHtmlHamburgerMenuOpen()
    fun onHtmlHamburgerMenuClose()
    fun onHtmlPushNextContent(pushNext: NativeBridge.PushNext)
    fun onHtmlPushNotificationStateRequested()
    fun onHtmlOpenFullscreenPopup(path: String)
    fun onHtmlCloseFullscreenPopup(tab: Int)
    fun onHtmlErrorRetry()
    fun onHtmlPersonalizationSearchOpen()
    fun onHtmlPersonalizationSearchClose()
    fun omHtmlNewFeatures(enabled: Boolean)
    fun onHtmlGoToPushNotificationSettings()
    fun onHtmlOnPassSharingInfo(sharingInfo: SharingInfo)
}
