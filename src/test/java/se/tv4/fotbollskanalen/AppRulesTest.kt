/*
 * Robolectric tests of three app rules: PageIntent turning a view intent into a page URL under
 * Config.instance.host, MainViewModel reading the tab bar from a Firebase remote config value, and
 * SelectTextSizeControl converting between slider position and text zoom. Config is initialized
 * before each test, since the expected URLs are built from its host.
 */
package se.tv4.fotbollskanalen

import android.content.Intent
import android.net.Uri
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.views.PageIntent
import se.tv4.fotbollskanalen.views.main.MainViewModel
import se.tv4.fotbollskanalen.widgets.SelectTextSizeControl

/** The rules the app's jobs rest on: deep link parsing, the remote tab bar, the text zoom of the size slider. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The host the tests expect Config to hold; deepLinksMapToTheSitePages checks it before
     * comparing any URL built on it.
     */
    private val host = "https://127.0.0.1"

    @Before
    fun setUp() {
        Config.initialize(context)
    }

    /**
     * Wraps the link in an ACTION_VIEW intent and gives null whenever PageIntent.parse gives null,
     * so unmapped links assert as null.
     */
    private fun pageUrl(link: String) = PageIntent.parse(context, Intent(Intent.ACTION_VIEW, Uri.parse(link)))?.getPageUrl()

    @Test
    fun deepLinksMapToTheSitePages() {
        assertEquals(host, Config.instance.host)
        // The app scheme maps play and article ids to the site's redirect API paths and path/ to a
        // plain site path, while an https link on the host keeps its path, trailing slash
        // included.
        assertEquals("$host/api/videoredirect/123", pageUrl("fotbollskanalen://play/123"))
        assertEquals("$host/api/articleredirect/456", pageUrl("fotbollskanalen://article/456"))
        assertEquals("$host/matcher", pageUrl("fotbollskanalen://path/matcher"))
        assertEquals("$host/lag/aik/", pageUrl("https://127.0.0.1/lag/aik/"))
        assertEquals("$host/senaste/nyheter", pageUrl("fotbollskanalen://senaste/nyheter"))
        // play with a second segment is no play link: it is a path on the site
        assertEquals("$host/play/1/2", pageUrl("fotbollskanalen://play/1/2"))
        // A scheme the app does not handle, and an intent with no data, both yield no page.
        assertNull(pageUrl("mailto:info@example.com"))
        assertNull(PageIntent.parse(context, Intent(Intent.ACTION_MAIN)))
    }

    @Test
    fun remoteTabBarReplacesTheTabsAndBadJsonKeepsThem() {
        val model = MainViewModel()
        // Before any remote value is set, the model has no tabs to put in place of the built-in
        // ones.
        assertNull(model.fetchTabBarItems(context))

        val json = """{"tabs":[{"index":4,"title":"Mer","icon":"http://127.0.0.1/i.png","path":"/video/",
            "moreTabs":[{"index":0,"title":"Ligor","icon":"","path":"/liga/"}],"extra":1}]}"""
        Firebase.remoteConfig.setRemoteValues(mapOf(MainViewModel.TAB_BAR_ITEMS_KEY to json))
        Firebase.remoteConfig.fetchAndActivate()
        val tab = model.fetchTabBarItems(context)!!.tabs.single()
        assertEquals(listOf(4, "Mer", "/video/"), listOf(tab.index, tab.title, tab.path))
        assertEquals("/liga/", tab.moreTabs!!.single().path)

        // A tab with only an index makes the model return null rather than a partial tab bar.
        Firebase.remoteConfig.setRemoteValues(mapOf(MainViewModel.TAB_BAR_ITEMS_KEY to "{\"tabs\":[{\"index\":1}]}"))
        Firebase.remoteConfig.fetchAndActivate()
        assertNull(model.fetchTabBarItems(context))
    }

    @Test
    fun sliderPositionsGiveZoomsWithinTheMaximum() {
        val max = SelectTextSizeControl.textSizeZoomMax
        // The asserted points lie on one line, from 60 at 0 through 100 at 0.5 to 140 at 1, which
        // is 20 zoom points per quarter of the slider; 120 maps back to 0.75, and 200 is clamped
        // to 1.
        assertEquals(60, SelectTextSizeControl.sliderToTextZoom(0f, max))
        assertEquals(100, SelectTextSizeControl.sliderToTextZoom(0.5f, max))
        assertEquals(140, SelectTextSizeControl.sliderToTextZoom(1f, max))
        assertEquals(80, SelectTextSizeControl.sliderToTextZoom(0.25f, max))
        assertEquals(0.75f, SelectTextSizeControl.textZoomToSlider(120, max))
        assertEquals(1f, SelectTextSizeControl.textZoomToSlider(200, max))
        // Every zoom from 60 to 140 in steps of 20 comes back unchanged after going to a slider
        // position and back.
        assertTrue((0..4).all { SelectTextSizeControl.sliderToTextZoom(SelectTextSizeControl.textZoomToSlider(60 + it * 20, max), max) == 60 + it * 20 })
        assertFalse(SelectTextSizeControl.sliderToTextZoom(1f, max) > 100 + max)
    }
}
