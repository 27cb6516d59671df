package se.tv4.common.activity

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import java.util.HashSet

/**
 * Tracks started and stopped activities to tell when the application enters the
 * foreground or the background.
 */
class ApplicationForeground {
    private var backgrounded = true

    // Points of interest about current app ENTER/EXIT STATE
    private val exitState = ExitState()

    // Listeners that are interested in foreground/background state
    private val observers: MutableSet<IApplicationForegroundObserver>

    private var started = 0
    private var stopped = 0

    val isApplicationInForeground: Boolean
        get() = started > stopped

    private val isApplicationInBackground: Boolean
        get() = started == stopped

    init {
        observers = HashSet()
    }

    fun onStop(activity: Activity) {
        stopped++
        if (isApplicationInBackground &&
                !backgrounded &&
                !isOrientationChange(activity)) {
            backgrounded = true
            for (observer in observers) {
                observer.onApplicationEnterBackground(activity)
            }
            exitState.update(activity.applicationContext)
        }
    }

    fun onStart(activity: Activity) {
        started++
        if (backgrounded) {
            backgrounded = false
            for (observer in observers) {
                observer.onApplicationEnterForeground(activity)
            }
        }
    }

    private fun isOrientationChange(activity: Activity): Boolean {
        return activity.isChangingConfigurations
    }

    fun registerObserver(observer: IApplicationForegroundObserver): Boolean = observers.add(observer)

    fun unregisterObserver(observer: IApplicationForegroundObserver): Boolean = observers.remove(observer)

    /**
     * Singleton
     */
    companion object {
        val instance: ApplicationForeground = ApplicationForeground()
    }

    class ExitState {
        // counts the exits of the application
        private var exitCount: Int = 0

        // system time of the exit of the application
        private var timeMs: Long = 0

        // flag indicating if the device's screen was on
        private var isScreenOn = true

        /**
         * Updates the exit state
         *
         * @param context allows us to get device state
         */
        internal fun update(context: Context) {
            ++exitCount
            timeMs = System.currentTimeMillis()
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            isScreenOn = powerManager.isScreenOn
        }
    }

    /**
     * Observer that extenders of this class can implement.
     */
    interface IApplicationForegroundObserver {

        /**
         * The app entered the foreground.
         *
         * @param activity provided since the method expects to be defined in an activity.
         */
        fun onApplicationEnterForeground(activity: Activity)

        /**
         * The app entered the background.
         *
         * @param activity provided since the method expects to be defined in an activity.
         */
        fun onApplicationEnterBackground(activity: Activity)
    }
}
