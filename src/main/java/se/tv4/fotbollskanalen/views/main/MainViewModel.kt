package se.tv4.fotbollskanalen.views.main

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import se.tv4.fotbollskanalen.views.DynamicSponsorSplashModel
import se.tv4.fotbollskanalen.views.PageIntent
import se.tv4.fotbollskanalen.views.tabs.TabBarItemModel
import timber.log.Timber

/** The page types the toolbar is laid out for. */
sealed class PageType {
    object Base : PageType()
    object Cancel : PageType()
    object Search : PageType()
    object Top : PageType()
}

/** What the toolbar is asked to show. */
sealed class ToolbarAction {
    object SelectBase : ToolbarAction()
    object SelectTop : ToolbarAction()
    object SelectSearch : ToolbarAction()
}

data class ToolbarViewState(val pageType: PageType, val newFeatures: Boolean, val shareEnabled: Boolean)

/** The tab bar as Remote Config holds it (JSON under [MainViewModel.TAB_BAR_ITEMS_KEY]). */
@Serializable
data class TabBarItems(val tabs: List<TabBarItemModel>)

@HiltViewModel
class MainViewModel @Inject constructor() : ViewModel() {
    private val loadingProgressData = MutableLiveData<Int>()
    private val toolbarViewStateData = MutableLiveData(ToolbarViewState(PageType.Base, newFeatures = false, shareEnabled = false))

    val personalizationChangeTime = MutableLiveData<Long>()
    val loadingProgress: LiveData<Int> = loadingProgressData
    val toolbarViewState: LiveData<ToolbarViewState> = toolbarViewStateData

    var pageIntent: PageIntent? = null
    var sponsorSplashShown = false
    var didEnterForeground = false
    var castDevicesAvailable = false

    fun fetchTabBarItems(context: Context): TabBarItems? {
        return decode(Firebase.remoteConfig.getString(TAB_BAR_ITEMS_KEY))
    }

    fun fetchDynamicSplashModelData(context: Context): DynamicSponsorSplashModel? {
        val model = decode<DynamicSponsorSplashModel>(Firebase.remoteConfig.getString(DYNAMIC_SPLASH_KEY)) ?: return null
        return DynamicSponsorSplashModel.create(model.key, model.enabled, model.title, model.message, model.imageUrl, context)
    }

    fun onToolbarAction(action: ToolbarAction) {
        val pageType = when (action) {
            ToolbarAction.SelectBase -> PageType.Base
            ToolbarAction.SelectTop -> PageType.Top
            ToolbarAction.SelectSearch -> PageType.Search
        }
        toolbarViewStateData.value = toolbarViewStateData.value?.copy(pageType = pageType)
    }

    fun showNewFeatures(enabled: Boolean) {
        toolbarViewStateData.value = toolbarViewStateData.value?.copy(newFeatures = enabled)
    }

    fun enableSharing(enabled: Boolean) {
        toolbarViewStateData.value = toolbarViewStateData.value?.copy(shareEnabled = enabled)
    }

    fun updateProgress(progress: Int) {
        loadingProgressData.value = progress
    }

    private inline fun <reified T> decode(value: String): T? {
        if (value.isBlank()) return null
        return try {
            json.decodeFromString<T>(value)
        } catch (e: IllegalArgumentException) {
            Timber.w(e, "Remote config value is not valid: %s", value)
            null
        }
    }

    companion object {
        const val TAB_BAR_ITEMS_KEY = "tabBarItems"
        const val DYNAMIC_SPLASH_KEY = "dynamicSplash"
        private val json = Json { ignoreUnknownKeys = true }
    }
}
