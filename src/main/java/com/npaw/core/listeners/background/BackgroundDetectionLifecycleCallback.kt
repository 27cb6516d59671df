/*
 * Counts started activities through the Application lifecycle callbacks. The first start after
 * none notifies each listener of the foreground, and the stop that brings the count back to zero
 * notifies the background. It also keeps the most recently started or resumed activity, cleared
 * when that activity is destroyed. Listeners sit in a copy-on-write list, so adding or removing
 * one during a notification does not disturb it.
 */
package com.npaw.core.listeners.background

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners when the app goes to the background (no started activity left) and back.
 */
class BackgroundDetectionLifecycleCallback : Application.ActivityLifecycleCallbacks {
    private val listeners = CopyOnWriteArrayList<BackgroundDetectionListener>()
    private var startedActivities = 0

    var currentActivity: Activity? = null
        private set

    fun addBackgroundDetectionListener(listener: BackgroundDetectionListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeBackgroundDetectionListener(listener: BackgroundDetectionListener) {
        listeners.remove(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        // The post-increment compares the old value, so only a change from 0 to 1 notifies; moving
        // between activities starts the next one before the last stops, so the count stays above
        // zero.
        if (startedActivities++ == 0) listeners.forEach { it.onEnterForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going negative when a stop arrives with no matching
        // start, such as for an activity started before this callback was registered.
        if (startedActivities > 0 && --startedActivities == 0) listeners.forEach { it.onEnterBackground() }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Clears only when the destroyed activity is the tracked one, so destroying an older
        // activity keeps the current reference.
        if (currentActivity == activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Drops listeners and the activity reference but leaves the count as it is, so later callbacks
     * keep counting.
     */
    fun destroy() {
        listeners.clear()
        currentActivity = null
    }
}
