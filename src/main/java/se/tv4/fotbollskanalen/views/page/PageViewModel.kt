/*
 * Keeps per-page state that outlives the fragment: the playlist, sharing info and loading progress
 * are exposed as LiveData, and the rest are plain flags read and written by the page. Load events
 * drive the flags: loadingStarted clears the video id and the search flag, loadingFinished sets
 * progress to 100, and sharing info decides whether the page counts as an article.
 */
package se.tv4.fotbollskanalen.views.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject
import se.tv4.fotbollskanalen.player.PlayListItem
import se.tv4.fotbollskanalen.widgets.web.HtmlWebView
import se.tv4.fotbollskanalen.widgets.web.NativeBridge
import se.tv4.fotbollskanalen.widgets.web.SharingInfo

class PageViewModel @Inject constructor() : ViewModel() {
    var htmlView: HtmlWebView? = null
    private val playListData = MutableLiveData<PlayList>()
    private val sharingInfoData = MutableLiveData<SharingInfo>()
    private val loadingProgressData = MutableLiveData<Int>()
    var videoId: String? = null
    var live = false
    var disqusRedirectedUrl: String? = null
    var pushNext: NativeBridge.PushNext? = null
    var startedByNextContent = false
    var videoViewHidden = true
    var personalizationChanged = true
    var wasPlaying = false
    var manuallyTriggeredVideo = false
    var failingUrl: String? = null
    var floatingVideoEnabled = false
    var floatingVideoY = 0f
    var coverImageUrl: String? = null
    var assetTitle: String? = null
    var isArticle = false
    var personalizedSearchOpened = false
    var isHamburgerMenuOpened = false
    var isFullscreenEnabled = false
    var playerControlsVisible: Boolean = false
    var lastUpdateTimeMs = 0L

    val playList: LiveData<PlayList> = playListData
    val sharingInfo: LiveData<SharingInfo> = sharingInfoData
    val loadingProgress: LiveData<Int> = loadingProgressData

    fun refreshPlayList(list: ArrayList<PlayListItem>) {
        // Copies the current playlist, or an empty one if none exists, so the selected video id
        // survives a new item list; setting value must happen on the main thread.
        with(playListData) {
            value = (value ?: PlayList()).copy(list = list)
        }
    }

    fun sharingUpdated(sharingInfo: SharingInfo) {
        // Missing progress counts as 100, so only sharing info that arrives mid-load, say at
        // progress 40, marks the page as an article here.
        if ((loadingProgress.value ?: 100) < 100) {
            isArticle = true
        }
        sharingInfoData.value = sharingInfo
    }

    fun sharingEnabled(): Boolean {
        return sharingInfo.value?.enabled ?: false
    }

    fun selectPlayListVideo(videoId: String) {
        with(playListData) {
            value = (value ?: PlayList()).copy(selectedVideoId = videoId)
        }
    }

    fun updateProgress(progress: Int) {
        loadingProgressData.value = progress
    }

    fun loadingFinished(url: String) {
        // Enabled sharing info marks an article when loading ends, even if it arrived before any
        // progress was reported.
        sharingInfoData.value?.let {
            if (it.enabled) {
                isArticle = true
            }
        }
        updateProgress(100)
    }

    fun loadingStarted(url: String) {
        personalizedSearchOpened = false
        videoId = null
    }

    fun loadingFailed(failingUrl: String) {
        this.failingUrl = failingUrl
    }
}
