/*
 * Robolectric tests of NewsTodayWidget and MyFeedTodayWidget, driven as a launcher would drive
 * them. A MockWebServer stands in for the site: Config.siteUrl points at it, and it answers
 * /api/newswidget/ paths with two news items while siteUp is true, and 503 otherwise. place binds
 * a widget id and sends its update, load builds TodayWidgetService and runs its list factory, and
 * refresh sends the widget's user refresh before reloading that factory. Each of them idles the
 * main looper so that broadcasts and view updates have run before the asserts.
 */
package se.tv4.fotbollskanalen.receivers

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService.RemoteViewsFactory
import android.widget.TextView
import android.webkit.CookieManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.services.TodayWidgetService
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.views.DeepLinkActivity
import se.tv4.fotbollskanalen.views.PageIntent
import se.tv4.fotbollskanalen.views.main.MainActivity

/** The two home-screen widgets on the launcher: their lists come from the site's news widget API. */
@RunWith(RobolectricTestRunner::class)
class TodayWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = MockWebServer()
    private val launcher = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Flipped inside a test to make the site fail and then recover.
     */
    private var siteUp = true
    /**
     * Two items: the first has a link path and a null image, the second only a title, date and
     * category.
     */
    private val news = """[{"title":"AIK vann derbyt","date":"12:30","category":"Allsvenskan","link":"https://127.0.0.1/x",
        "link_url":"/allsvenskan/aik-vann-derbyt","image_url":null},{"title":"Ny tränare","date":"11:02","category":"Damallsvenskan"}]"""

    @Before
    fun setUp() {
        site.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (siteUp && request.path!!.startsWith("/api/newswidget/")) MockResponse().setBody(news) else MockResponse().setResponseCode(503)
        }
        // url("") ends with a slash, which trimEnd removes before the value is stored in
        // Config.siteUrl.
        Config.siteUrl = site.url("").toString().trimEnd('/')
    }

    @After
    fun tearDown() {
        // Reset so that later tests use Config's own host again; the server is then shut down.
        Config.siteUrl = null
        site.shutdown()
    }

    /** The launcher places a widget of [provider]: it binds an id to it and sends APPWIDGET_UPDATE. */
    private fun place(provider: Class<*>, id: Int): Int {
        // Robolectric hands a broadcast that names one receiver to every receiver whose filter matches; on a device the
        // launcher's and the list's broadcasts reach only the widget they name
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filter { it is TodayWidgetBase && it.javaClass != provider }
            .forEach { app.unregisterReceiver(it) }
        // The id is bound to the provider before the update names it, so getViewFor(id) returns
        // the views the widget sets.
        launcher.addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider) })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** The launcher's side of the list: it binds the service the widget's list names and (re)loads its factory. */
    private fun load(id: Int): RemoteViewsFactory {
        val list = launcher.getViewFor(id).findViewById<ListView>(R.id.lv_collection)
        // The service intent is the one the widget put on its list, so the test binds the same
        // service a launcher would.
        val intent = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        val factory = Robolectric.buildService(TodayWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
        // onCreate, then onDataSetChanged, in the launcher's order; the idle lets the view updates
        // that the load posts reach the widget.
        factory.onCreate()
        factory.onDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
        return factory
    }

    private fun shown(id: Int, view: Int) = launcher.getViewFor(id).findViewById<View>(view).visibility == View.VISIBLE

    @Test
    fun newsWidgetListsTheLatestNewsAndATapOpensTheArticleInMainActivity() {
        // ENABLED is sent before placing, and it schedules the refresh alarm checked below.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, NewsTodayWidget::class.java))
        val id = place(NewsTodayWidget::class.java, 1)
        // the 30-minute refresh alarm names the widget, or Android 8+ would never deliver it
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // 30 × 60 × 1000 ms is a 30-minute repeat interval.
        assertEquals(30 * 60 * 1000L, alarm.interval)
        assertEquals(NewsTodayWidget::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        assertEquals("Senaste nytt", launcher.getViewFor(id).findViewById<TextView>(R.id.tv_title).text)
        val factory = load(id)
        // The news widget asks for at most 10 latest items; both served items appear, the list
        // shows and the error view is hidden.
        assertEquals("/api/newswidget/latestnews/limit/10", site.takeRequest().path)
        assertEquals(2, factory.count)
        assertEquals(listOf(true, false), listOf(shown(id, R.id.lv_collection), shown(id, R.id.fl_network_error)))

        // as the launcher's list adapter does, the item is marked as a collection child
        val item = factory.getViewAt(0)!!.apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, FrameLayout(app))
        assertEquals("AIK vann derbyt", item.findViewById<TextView>(R.id.tv_title).text)
        // The category is shown in upper case.
        assertEquals("ALLSVENSKAN", item.findViewById<TextView>(R.id.tv_category).text)
        // the tap: the launcher fills the item's intent into the list's template, a LAUNCH_APP broadcast to the widget
        val response = item.findViewById<View>(R.id.rl_container).getTag(com.android.internal.R.id.fillInIntent)
        val fillIn = RemoteViews.RemoteResponse::class.java.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as Intent
        app.sendBroadcast(Intent(app, NewsTodayWidget::class.java).setAction("se.tv4.fotbollskanalen.ui.receivers.widget.action.LAUNCH_APP").putExtras(fillIn))
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(app).nextStartedActivity
        // The launch goes through DeepLinkActivity, which starts MainActivity on the item's
        // link_url appended to the host.
        assertEquals(DeepLinkActivity::class.java.name, app.packageManager.resolveActivity(open, 0)!!.activityInfo.name)
        val main = shadowOf(Robolectric.buildActivity(DeepLinkActivity::class.java, open).create().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("${Config.instance.host}/allsvenskan/aik-vann-derbyt", PageIntent.parse(app, main)!!.getPageUrl())
    }

    @Test
    fun myFeedAsksForTheChosenFavoritesAndShowsPersonalizationOrErrorStates() {
        // With no favorite cookies the my-feed list has no items, makes no request and shows the
        // personalization view.
        val id = place(MyFeedTodayWidget::class.java, 2)
        val factory = load(id)
        assertEquals(0, factory.count)
        assertEquals(0, site.requestCount)
        assertEquals(listOf(true, false), listOf(shown(id, R.id.fl_open_personalization), shown(id, R.id.lv_collection)))

        CookieManager.getInstance().setCookie(Config.instance.host, "fk_favorite_teams=11,12")
        CookieManager.getInstance().setCookie(Config.instance.host, "fk_favorite_leagues=3")
        siteUp = false
        refresh(id, factory)
        // Leagues 3 and teams 11,12 come from the cookies; players and sections, for which no
        // cookie is set, are 0. With the site down, only the error view shows.
        assertEquals("/api/newswidget/myfeed/leagues/3/teams/11,12/players/0/sections/0/limit/10", site.takeRequest().path)
        assertEquals(listOf(true, false, false), listOf(R.id.fl_network_error, R.id.lv_collection, R.id.fl_open_personalization).map { shown(id, it) })

        // With the site back up, a refresh shows both items and hides the error view.
        siteUp = true
        refresh(id, factory)
        assertEquals(2, factory.count)
        assertEquals(listOf(false, true), listOf(shown(id, R.id.fl_network_error), shown(id, R.id.lv_collection)))
    }

    /** The widget's refresh button, then the launcher reloads the list it was told has changed. */
    private fun refresh(id: Int, factory: RemoteViewsFactory) {
        // ACTION_USER_REFRESH names the widget id; the factory's onDataSetChanged then stands in
        // for the launcher reloading the list.
        app.sendBroadcast(Intent(app, MyFeedTodayWidget::class.java).setAction(TodayWidgetBase.ACTION_USER_REFRESH)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        factory.onDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
