/*
 * Feeds news rows to a home-screen widget's collection view. The constructor reads the widget id
 * from the intent's data URI and the provider component from an extra. onDataSetChanged then
 * fetches either the latest news or a personal feed, chosen by the provider's class name, keeps
 * the result in newsList and broadcasts start and completion actions back to that provider.
 * getCount and getViewAt read from newsList, building each row's RemoteViews, loading its image
 * synchronously and attaching a fill-in intent for clicks.
 */
package se.tv4.fotbollskanalen.adapters

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import org.apache.commons.lang.StringUtils
import se.tv4.common.cookies.CookieHelper
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.receivers.NewsTodayWidget
import se.tv4.fotbollskanalen.rest.NewsWidgetService
import se.tv4.fotbollskanalen.rest.models.NewsWidgetData
import timber.log.Timber

class TodayWidgetNewsAdapter(private val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    companion object {
        /**
         * Passed as the item limit to both feed requests.
         */
        private const val MAX_NEWS_COUNT: Int = 10
    }
    /**
     * Keeps its initial value if parsing throws, and becomes INVALID_APPWIDGET_ID when the URI
     * carries no id extra.
     */
    private var appWidgetId: Int = 0
    private var providerComponentName: ComponentName? = null
    /**
     * Replaced as a whole on a fetch with a body and cleared when no request can be made, so a
     * failed request leaves the earlier items in place.
     */
    private var newsList: MutableList<NewsWidgetData> = mutableListOf()

    init {
        try {
            // The widget id travels inside the data URI as an intent in URI form, while the
            // provider is a plain extra on the outer intent.
            val mUri: Intent = Intent.parseUri(intent.data?.toString(), Intent.URI_INTENT_SCHEME)
            appWidgetId = mUri.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            providerComponentName = intent.getParcelableExtra("se.tv4.fotbollskanalen.ui.receivers.widget.extra.PROVIDER")
            Timber.d("TodayWidgetNewsAdapter - provider: %s, appWidgetId: %d", providerComponentName, appWidgetId)
        }
        catch (ex: Exception) {
            Timber.e(ex, "Failed to parse uri")
        }
    }

    override fun onCreate() {
        // No action in here
    }

    override fun onDestroy() {
        // No action in here
    }

    override fun onDataSetChanged() {
        Timber.d("onDataSetChanged - id: %d", appWidgetId)
        var fetchSuccessful = false
        // Without an id or a provider there is nowhere to send broadcasts, so the list is emptied
        // and no fetch or response happens.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || providerComponentName == null) {
            newsList.clear()
            return
        }
        sendResponse("se.tv4.fotbollskanalen.ui.receivers.widget.action.FETCH_STARTED", null)

        try {
            // Short pause after the start broadcast; an interrupt is ignored and the fetch goes
            // on.
            Thread.sleep(100)
        } catch (ex: InterruptedException) {}

        val newsService = NewsWidgetService.Factory.create()
        // The provider class picks the feed: NewsTodayWidget gets the latest news, and any other
        // provider gets the personal feed.
        if (StringUtils.equalsIgnoreCase(providerComponentName?.className, NewsTodayWidget::class.java.name)) {
            try {
                // Get the latest news
                val apiResponse = newsService.getLatestNews(MAX_NEWS_COUNT).execute()
                apiResponse.body()?.let {
                    newsList = it.toMutableList()
                }
                // Set even when the body is null, in which case the earlier list is kept and
                // reported as a success.
                fetchSuccessful = true
            }
            catch (ex: Throwable) {
                fetchSuccessful = false
                Timber.e(ex, "Failed to fetch latest news")
            }
        }
        else {
            try {
                val leagues = CookieHelper.personalizedLeaguesCookie
                val sections = CookieHelper.personalizedSectionsCookie
                val teams = CookieHelper.personalizedTeamsCookie
                val players = CookieHelper.personalizedPlayersCookie
                // If user have no personalizations, skip feed request
                if (StringUtils.isEmpty(teams) && StringUtils.isEmpty(players) && StringUtils.isEmpty(leagues) && StringUtils.isEmpty(sections)) {
                    newsList.clear()
                    // This path returns before FETCH_COMPLETED, so the provider receives
                    // FETCH_NO_PERSONALIZATION instead of a completion.
                    sendResponse("se.tv4.fotbollskanalen.ui.receivers.widget.action.FETCH_NO_PERSONALIZATION", null)
                    return
                }

                // Get the personal feed
                val leaguesParam: String = if (StringUtils.isEmpty(leagues)) {
                    "0"
                } else {
                    leagues
                }
                val sectionsParam: String = if (StringUtils.isEmpty(sections)) {
                    "0"
                } else {
                    sections
                }
                val teamsParam: String = if (StringUtils.isEmpty(teams)) {
                    "0"
                } else {
                    teams
                }
                val playersParam: String = if (StringUtils.isEmpty(players)) {
                    "0"
                } else {
                    players
                }

                val apiResponse = newsService.getMyFeed(leaguesParam, teamsParam, playersParam, sectionsParam, MAX_NEWS_COUNT).execute()
                apiResponse.body()?.let {
                    newsList = it.toMutableList()
                    // Unlike the latest-news path, success here needs a non-null body.
                    fetchSuccessful = true
                }
            }
            catch (ex: Throwable) {
                Timber.e(ex, "Failed to fetch latest news")
            }
        }

        // Reflects whatever newsList holds now, which after a failed fetch may be the earlier
        // items.
        val hasItems = newsList.size > 0
        val params = Bundle()
        params.putBoolean("se.tv4.fotbollskanalen.ui.receivers.widget.extra.FETCH_SUCCESSFUL", fetchSuccessful)
        params.putBoolean("se.tv4.fotbollskanalen.ui.receivers.widget.extra.LIST_HAS_DATA", hasItems)

        sendResponse("se.tv4.fotbollskanalen.ui.receivers.widget.action.FETCH_COMPLETED", params)
    }

    override fun getCount(): Int {
        return newsList.size
    }

    override fun getViewAt(position: Int): RemoteViews? {
        // Positions past the current list size get no row.
        if (position >= newsList.size) {
            return null
        }
        try {
            val newsWidgetData: NewsWidgetData = newsList[position]
            val mContext: RemoteViews = RemoteViews(context.packageName, R.layout.today_widget_news_item).apply {
                setTextViewText(R.id.tv_title, newsWidgetData.title)
                setTextViewText(R.id.tv_date, newsWidgetData.date)
                setTextViewText(R.id.tv_category, StringUtils.upperCase(newsWidgetData.category))

                // The preview is shown for any non-null URL, but a bitmap is set only when the URL
                // is non-empty and the widget id is valid.
                if (newsWidgetData.image_url != null) {
                    setViewVisibility(R.id.iv_preview, View.VISIBLE)
                }
                else {
                    setViewVisibility(R.id.iv_preview, View.GONE)
                }

                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && StringUtils.isNotEmpty(newsWidgetData.image_url))
                {
                    try {
                        val maxSize = context.resources.getDimensionPixelSize(R.dimen.widget_preview_size)
                        // With a dimension of 120 px this gives "&resize=120x120", and rounded
                        // images also get "&mask=circle&format=png" appended after it.
                        val resize = "&resize=$maxSize${"x"}$maxSize"
                        val mask = if (newsWidgetData.image_rounded) "&mask=circle&format=png" else ""
                        val url = newsWidgetData.image_url + resize + mask
                        // get() blocks until the bitmap is loaded; a failure is only logged and
                        // the row is returned without that image.
                        val bitmap = Picasso.with(context).load(url).get()
                        setImageViewBitmap(R.id.iv_preview, bitmap)
                    }
                    catch (ex: Throwable) {
                        Timber.e(ex, "Failed to load image!")
                    }
                }
            }

            val fillIntent = Intent()
            // A link_url is encoded and prefixed with the fotbollskanalen scheme, otherwise the
            // plain link is used; either string rides in the LOAD_ITEM extra that fills in the
            // widget's click template.
            if (StringUtils.isNotEmpty(newsWidgetData.link_url)) {
                fillIntent.putExtra("se.tv4.fotbollskanalen.ui.receivers.widget.action.LOAD_ITEM", "fotbollskanalen://" + Uri.encode(newsWidgetData.link_url))
            } else {
                fillIntent.putExtra("se.tv4.fotbollskanalen.ui.receivers.widget.action.LOAD_ITEM", newsWidgetData.link)
            }
            mContext.setOnClickFillInIntent(R.id.rl_container, fillIntent)
            return mContext
        }
        catch (e: Throwable) {
            Timber.e(e, "Failed to create a viewAtPosition for TodayVidget")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    /**
     * Returning null lets the widget host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int { return 1 }

    override fun getItemId(position: Int): Long{ return position.toLong() }

    /**
     * Ids are list positions, so they do not follow an item across refreshes.
     */
    override fun hasStableIds(): Boolean { return false }

    /**
     * Sends an explicit broadcast to the provider component that always carries the widget id; a
     * null params bundle adds no further extras.
     */
    private fun sendResponse(newAction:String, params:Bundle?) {
        val bIntent = Intent()
        bIntent.component = providerComponentName
        bIntent.action = newAction
        bIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        bIntent.putExtras(params ?: Bundle())

        context.sendBroadcast(bIntent)
    }
}
