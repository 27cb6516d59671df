/*
 * Hands the widget's collection view a new TodayWidgetNewsAdapter on every onGetViewFactory call,
 * built with the application context and the intent the widget bound with.
 */
package se.tv4.fotbollskanalen.services

import android.content.Intent
import android.widget.RemoteViewsService
import se.tv4.fotbollskanalen.adapters.TodayWidgetNewsAdapter
import timber.log.Timber

/**
 * Service to connect the widget view to TodayWidgetNewsAdapter.
 */
class TodayWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return TodayWidgetNewsAdapter(applicationContext, intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy")
    }
}
