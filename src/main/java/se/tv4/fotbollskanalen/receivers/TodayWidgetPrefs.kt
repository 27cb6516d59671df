/*
 * Keeps widget settings in one private SharedPreferences file. The companion reads and writes a
 * refresh rate shared by all widgets, while an instance reads and writes values keyed by its
 * widget id.
 */
package se.tv4.fotbollskanalen.receivers

import android.content.Context

class TodayWidgetPrefs(private val context: Context, private val appWidgetId: Int) {

  companion object {
    private const val PREFS_NAME = "se.tv4.fotbollskanalen.ui.TodayWidget"

    fun setRefreshRateMinutes(context: Context, minutes: Int) {
      val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      val editor = prefs.edit()
      editor.putInt("refreshRateMinutes", minutes)
      editor.apply()
    }

    fun getRefreshRateMinutes(context: Context): Int {
      val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      // Falls back to 30 minutes until setRefreshRateMinutes has stored a value.
      return prefs.getInt("refreshRateMinutes", 30)
    }
  }

  fun clear() {
    val prefsEditor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
    prefsEditor.remove("type.$appWidgetId")
    prefsEditor.remove("lasteUpdateTimeMs.$appWidgetId")
    prefsEditor.apply()
  }

  /**
   * Reads 0 when nothing is stored, which passes every throttle check in TodayWidgetBase.
   */
  var lastUpdateTimeMs: Long
    get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("lasteUpdateTimeMs.$appWidgetId", 0L)
    set(value) {
      val prefsEditor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      prefsEditor.putLong("lasteUpdateTimeMs.$appWidgetId", value)
      // apply writes to disk asynchronously, but the in-memory value is visible to the next read
      // at once.
      prefsEditor.apply()
    }

}
