/*
 * Drives the home-screen list widgets. Each subclass is a separate provider that only supplies a
 * title, while this base builds the layout, routes broadcasts and decides when the list reloads.
 * createLayout binds the list to TodayWidgetService and wires the click intents. Full updates
 * replace the layout, while partial updates only toggle the spinner or the scroll position.
 * Refreshes from the alarm, unlock, the refresh button or settings pass through updateAppWidget
 * and then notifyDatasetChanged, which throttles reloads by each widget's stored last-update time;
 * fetch-status broadcasts then switch between the list, error and personalization views.
 */
package se.tv4.fotbollskanalen.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.services.TodayWidgetService
import se.tv4.fotbollskanalen.views.main.MainActivity

import timber.log.Timber

abstract class TodayWidgetBase : AppWidgetProvider() {

  companion object {
    /**
     * ACTION_LOAD_ITEM is not dispatched as an action; the ACTION_LAUNCH_APP branch of onReceive
     * reads it as the extra key holding the item URI.
     */
    const val ACTION_LOAD_ITEM = "se.tv4.fotbollskanalen.ui.receivers.widget.action.LOAD_ITEM"
    const val ACTION_USER_REFRESH = "se.tv4.fotbollskanalen.ui.receivers.widget.action.USER_REFRESH"
    const val ACTION_FETCH_COMPLETED = "se.tv4.fotbollskanalen.ui.receivers.widget.action.FETCH_COMPLETED"
    const val ACTION_FETCH_NO_PERSONALIZATION = "se.tv4.fotbollskanalen.ui.receivers.widget.action.FETCH_NO_PERSONALIZATION"
    const val ACTION_FETCH_STARTED = "se.tv4.fotbollskanalen.ui.receivers.widget.action.FETCH_STARTED"

    private const val ACTION_SETTINGS_CHANGED = "se.tv4.fotbollskanalen.ui.receivers.widget.action.SETTINGS_CHANGED"
    private const val ACTION_TIMER_REFRESH = "se.tv4.fotbollskanalen.ui.receivers.widget.action.TIMER_REFRESH"
    private const val ACTION_LAUNCH_APP = "se.tv4.fotbollskanalen.ui.receivers.widget.action.LAUNCH_APP"
    const val EXTRA_FETCH_SUCCESSFUL = "se.tv4.fotbollskanalen.ui.receivers.widget.extra.FETCH_SUCCESSFUL"
    const val EXTRA_PROVIDER = "se.tv4.fotbollskanalen.ui.receivers.widget.extra.PROVIDER"
    const val EXTRA_LIST_HAS_DATA = "se.tv4.fotbollskanalen.ui.receivers.widget.extra.LIST_HAS_DATA"

    /**
     * Replaces any earlier alarm with a repeating RTC alarm at the stored rate. With the default
     * 30 minutes, the period is 30 * 60 * 1000 = 1,800,000 ms and the first firing comes one
     * period from now. RTC does not wake a sleeping device.
     */
    private fun registerScheduledUpdates(context: Context, widget: Class<*>) {
      Timber.d("registerScheduledUpdates")
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val refreshPeriodMs = (TodayWidgetPrefs.getRefreshRateMinutes(context) * 60 * 1000).toLong()
      val alarmIntent = getAlarmIntent(context, widget)
      alarmManager.cancel(alarmIntent)
      alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + refreshPeriodMs, refreshPeriodMs, alarmIntent)
    }

    private fun unregisterScheduledUpdates(context: Context, widget: Class<*>) {
      Timber.d("unregisterScheduledUpdates")
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      alarmManager.cancel(getAlarmIntent(context, widget))
    }

    /**
     * The target class is part of the intent's identity, so each widget class gets its own alarm
     * even though all use request code 0. Set and cancel for one class resolve to the same
     * PendingIntent.
     */
    private fun getAlarmIntent(context: Context, widget: Class<*>): PendingIntent {
      // Explicit: Android 8+ delivers no implicit broadcast to a manifest receiver
      val intent = Intent(context, widget)
      intent.action = ACTION_TIMER_REFRESH
      return PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_IMMUTABLE)
    }

    private fun isScreenOn(context: Context): Boolean {
      val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      return powerManager.isInteractive
    }
  }

  abstract val name: String

  /**
   * Drops the per-widget preferences of removed widgets; the shared refresh rate is kept.
   */
  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    super.onDeleted(context, appWidgetIds)
    // Remove preferences of the deleted widgets
    appWidgetIds.forEach { appWidgetId ->
      TodayWidgetPrefs(context, appWidgetId).clear()
    }
  }

  /**
   * Runs when the first widget of this concrete class is placed, so each subclass keeps its own
   * alarm.
   */
  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    Timber.d("onEnabled")
    registerScheduledUpdates(context, javaClass)
  }

  /**
   * Runs when the last widget of this class is removed, and cancels that class's alarm.
   */
  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    Timber.d("onDisabled")
    unregisterScheduledUpdates(context, javaClass)
  }

  /**
   * super.onReceive runs first, so standard callbacks such as onUpdate, onEnabled and onDeleted
   * still fire while the screen is off; only the custom actions below are dropped then.
   */
  override fun onReceive(context: Context, intent: Intent?) {
    super.onReceive(context, intent)
    Timber.d("onReceive - Intent: $intent")
    if (!isScreenOn(context)) {
      return
    }

    intent?.let {
      when (it.action) {
        Intent.ACTION_USER_PRESENT -> onActionUserPresent(context, it)
        // A list row click arrives through the template set in createLayout, with the row's
        // fill-in intent merged in. The row is expected to carry the article URI as a string under
        // the ACTION_LOAD_ITEM key. FLAG_ACTIVITY_NEW_TASK is needed because a receiver has no
        // task to start into.
        ACTION_LAUNCH_APP -> {
          Firebase.analytics.logEvent("widget_article_open", null)
          val uri = it.getStringExtra(ACTION_LOAD_ITEM)
          val detailIntent = Intent(Intent.ACTION_VIEW)
          detailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          detailIntent.data = Uri.parse(uri)
          context.startActivity(detailIntent)
        }

        ACTION_FETCH_STARTED -> onActionFetchStarted(context, it)
        ACTION_FETCH_COMPLETED -> onActionFetchCompleted(context, it)
        ACTION_FETCH_NO_PERSONALIZATION -> onActionFetchNoPersonalization(context, it)
        ACTION_USER_REFRESH -> onActionUserRefresh(context, it)
        ACTION_SETTINGS_CHANGED -> onActionSettingsChanged(context, it)
        ACTION_TIMER_REFRESH -> onActionTimerRefresh(context, it)
      }
    }
  }

  /**
   * Rebuilds one widget and forces a reload that skips the refresh-rate wait; the two-second guard
   * in notifyDatasetChanged still applies.
   */
  private fun onActionSettingsChanged(context: Context, intent: Intent) {
    Timber.d("onActionSettingsChanged")
    val widgetManager = AppWidgetManager.getInstance(context)
    val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // Nothing to update without an id
      Timber.e("onActionSettingsChanged - No appwidgetId")
      return
    }
    // Rebuild the layout ...
    updateAppWidget(context, widgetManager, appWidgetId)
    // ... and reload the list data
    notifyDatasetChanged(context, appWidgetId, forceRefresh = true)
  }

  /**
   * Alarm refreshes are not forced, so a widget updated within the current refresh period keeps
   * its data.
   */
  private fun onActionTimerRefresh(context: Context, intent: Intent) {
    Timber.d("onActionTimerRefresh")
    updateWidgets(context, forceRefresh = false)
  }

  private fun onActionFetchStarted(context: Context, intent: Intent) {
    Timber.d("onActionFetchStarted")
    val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // Nothing to update without an id
      Timber.e("onActionFetchStarted - No appwidgetId")
      return
    }
    showSpinner(context, appWidgetId, show = true)
  }

  /**
   * Starts from a fresh full layout, so the error and personalization views begin at
   * createLayout's defaults. Example: a failed fetch with cached rows (successful false,
   * hasListData true) still shows the list, and only when both are false does the error view
   * replace it.
   */
  private fun onActionFetchCompleted(context: Context, intent: Intent) {
    Timber.d("onActionFetchCompleted")
    val widgetManager = AppWidgetManager.getInstance(context)
    val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // Nothing to update without an id
      Timber.e("onActionFetchCompleted - No appwidgetId")
      return
    }
    val successful = intent.getBooleanExtra(EXTRA_FETCH_SUCCESSFUL, false)
    val hasListData = intent.getBooleanExtra(EXTRA_LIST_HAS_DATA, false)
    val views = createLayout(context, widgetManager, appWidgetId)
    showSpinner(context, appWidgetId, show = false)
    when (successful || hasListData) {
      true -> {
        views.setViewVisibility(R.id.fl_network_error, View.GONE)
        views.setViewVisibility(R.id.lv_collection, View.VISIBLE)
      }
      false -> {
        views.setViewVisibility(R.id.fl_network_error, View.VISIBLE)
        views.setViewVisibility(R.id.lv_collection, View.INVISIBLE)
      }
    }
    // Only success stamps the time, so after a failure the next timer or unlock refresh is not
    // held back by the threshold.
    if (successful) {
      TodayWidgetPrefs(context, appWidgetId).lastUpdateTimeMs = System.currentTimeMillis()
    }
    widgetManager.updateAppWidget(appWidgetId, views)
  }

  /**
   * Shows the personalization prompt in place of the list. The list is made INVISIBLE rather than
   * GONE, so it keeps its space in the layout.
   */
  private fun onActionFetchNoPersonalization(context: Context, intent: Intent) {
    Timber.d("onActionFetchNoPersonalization")
    val widgetManager = AppWidgetManager.getInstance(context)
    val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // Nothing to update without an id
      Timber.e("onActionFetchNoPersonalization - No appwidgetId")
      return
    }
    val views = createLayout(context, widgetManager, appWidgetId)
    showSpinner(context, appWidgetId, show = false)
    views.setViewVisibility(R.id.fl_network_error, View.GONE)
    views.setViewVisibility(R.id.lv_collection, View.INVISIBLE)
    views.setViewVisibility(R.id.fl_open_personalization, View.VISIBLE)
    widgetManager.updateAppWidget(appWidgetId, views)
  }

  private fun scrollToTop(context: Context, appWidgetId: Int) {
    val scrollView = RemoteViews(context.packageName, R.layout.today_widget)
    scrollView.setScrollPosition(R.id.lv_collection, 0)
    // Have to use partial update since the list may scroll to top without resending the data
    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, scrollView)
  }

  /**
   * pb_refresh and fl_refresh swap places: while a fetch runs, the progress bar replaces the
   * refresh button, and hiding it brings the button back.
   */
  private fun showSpinner(context: Context, appWidgetId: Int, show: Boolean) {
    val scrollView = RemoteViews(context.packageName, R.layout.today_widget)
    when (show) {
      true -> {
        scrollView.setViewVisibility(R.id.pb_refresh, View.VISIBLE)
        scrollView.setViewVisibility(R.id.fl_refresh, View.INVISIBLE)
      }

      false -> {
        scrollView.setViewVisibility(R.id.pb_refresh, View.INVISIBLE)
        scrollView.setViewVisibility(R.id.fl_refresh, View.VISIBLE)
      }
    }
    // Partial update so the rest of the layout is kept
    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, scrollView)
  }

  /**
   * Clicks from createLayout's refresh button and error view always carry a widget id; the no-id
   * path refreshes every widget of this class.
   */
  private fun onActionUserRefresh(context: Context, intent: Intent) {
    val widgetManager = AppWidgetManager.getInstance(context)
    val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      // Without a widget id all widgets are refreshed
      Timber.d("onActionUserRefresh - Update all widgets")
      updateWidgets(context, forceRefresh = true)
    } else {
      Timber.d("onActionUserRefresh - Update id: $appWidgetId")
      updateAppWidget(context, widgetManager, appWidgetId)
      notifyDatasetChanged(context, appWidgetId, forceRefresh = true)
    }
  }

  /**
   * Handled like a timer refresh, so unlocking only reloads widgets whose refresh period has
   * passed.
   */
  private fun onActionUserPresent(context: Context, intent: Intent) {
    Timber.d("onActionUserPresent")
    updateWidgets(context, forceRefresh = false)
  }


  /**
   * Only rebuilds the layouts and does not call notifyDatasetChanged. Resetting the time to 0
   * makes both checks there pass on the next timer, unlock or user refresh.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    super.onUpdate(context, appWidgetManager, appWidgetIds)
    Timber.d("onUpdate")
    appWidgetIds.forEach { appWidgetId ->
      // Reset last update time so the next refresh is not throttled
      TodayWidgetPrefs(context, appWidgetId).lastUpdateTimeMs = 0L
      // There may be multiple widgets active, so update all of them
      updateAppWidget(context, appWidgetManager, appWidgetId)
    }
  }

  private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    appWidgetManager.updateAppWidget(appWidgetId, createLayout(context, appWidgetManager, appWidgetId))
  }

  /**
   * Unless forced, it waits for the refresh period. For example, with lastUpdateTimeMs = 1,000,000
   * and the default 30 minutes, refreshThreshold is 2,800,000, so a call at 2,000,000 returns
   * early. Even when forced, a call within 2,000 ms of the last successful fetch scrolls to top
   * but skips the reload.
   */
  private fun notifyDatasetChanged(context: Context, appWidgetId: Int, forceRefresh: Boolean) {
    Timber.d("notifyDatasetChanged")
    val prefs = TodayWidgetPrefs(context, appWidgetId)
    if (!forceRefresh) {
      val refreshThreshold = prefs.lastUpdateTimeMs + TodayWidgetPrefs.getRefreshRateMinutes(context) * 60 * 1000
      if (System.currentTimeMillis() < refreshThreshold) {
        Timber.d("notifyDatasetChanged - Timer threshold detected!!!")
        return
      }
    }
    // Scroll list to top before proceeding with data update
    scrollToTop(context, appWidgetId)
    // Protection against spam when manually refreshing in fast pace
    if (System.currentTimeMillis() - prefs.lastUpdateTimeMs < DateUtils.SECOND_IN_MILLIS * 2) {
      Timber.d("notifyDatasetChanged - Updates too rapid!!!")
      return
    }

    // Finally, notify the data has changed
    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_collection)
  }

  /**
   * Returns views with defaults: list visible, error and personalization hidden, spinner hidden
   * and refresh button shown. Callers change visibilities after this call and before sending.
   */
  private fun createLayout(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.today_widget)

    // Set up the list view with its remote adapter
    val provider = ComponentName(context, this::class.java)
    // Extras are ignored when intents are compared, so copying the whole intent, widget id
    // included, into its data URI keeps each widget's adapter intent distinct.
    val serviceIntent = Intent(context, TodayWidgetService::class.java)
    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    serviceIntent.putExtra(EXTRA_PROVIDER, provider)
    serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
    views.setRemoteAdapter(R.id.lv_collection, serviceIntent)
    views.setViewVisibility(R.id.lv_collection, View.VISIBLE)

    // Click intents for the widget's controls
    val refreshIntent = Intent(context, javaClass)
    refreshIntent.action = ACTION_USER_REFRESH
    refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    // The widget id as request code keeps one PendingIntent per widget; with a shared code,
    // matching ignores extras and every widget would get the first-created intent with its id.
    val refreshPendingIntent = PendingIntent.getBroadcast(
      context,
      appWidgetId,
      refreshIntent,
      PendingIntent.FLAG_IMMUTABLE)

    views.setOnClickPendingIntent(R.id.fl_refresh, refreshPendingIntent)

    // The open-app control and the personalization prompt both start MainActivity. With equal
    // intents and request code 0, they resolve to the same PendingIntent.
    val openPendingIntent = PendingIntent.getActivity(
      context,
      0,
      Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE)

    views.setOnClickPendingIntent(R.id.fl_open_app, openPendingIntent)

    val openPersonalizePendingIntent = PendingIntent.getActivity(
      context,
      0,
      Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE)

    views.setOnClickPendingIntent(R.id.fl_open_personalization, openPersonalizePendingIntent)
    views.setViewVisibility(R.id.fl_open_personalization, View.GONE)

    val launchAppIntent = Intent(context, javaClass)
    launchAppIntent.action = ACTION_LAUNCH_APP
    // FLAG_MUTABLE lets each row's fill-in intent be merged into this collection template on
    // click; the per-widget request code keeps the templates apart.
    val launchAppPendingIntent = PendingIntent.getBroadcast(
      context,
      appWidgetId,
      launchAppIntent,
      PendingIntent.FLAG_MUTABLE)

    views.setPendingIntentTemplate(R.id.lv_collection, launchAppPendingIntent)

    views.setOnClickPendingIntent(R.id.fl_network_error, refreshPendingIntent)
    views.setViewVisibility(R.id.fl_network_error, View.GONE)

    views.setTextViewText(R.id.tv_title, name)
    views.setViewVisibility(R.id.pb_refresh, View.INVISIBLE)
    views.setViewVisibility(R.id.fl_refresh, View.VISIBLE)

    // Just in case
    views.setViewVisibility(R.id.lv_collection, View.VISIBLE)

    return views
  }

  /**
   * Looks up ids only for the concrete subclass handling the broadcast, so one class's alarm never
   * refreshes another class's widgets.
   */
  private fun updateWidgets(context: Context, forceRefresh: Boolean) {
    val widgetManager = AppWidgetManager.getInstance(context)
    val componentName = ComponentName(context.packageName, javaClass.name)
    val widgetIds = widgetManager.getAppWidgetIds(componentName)
    widgetIds.forEach { appWidgetId ->
      updateAppWidget(context, widgetManager, appWidgetId)
      notifyDatasetChanged(context, appWidgetId, forceRefresh)
    }
  }

}
