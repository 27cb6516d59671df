/*
 * Base activity that reports its start and stop to the shared ApplicationForeground tracker and
 * remembers whether it is being recreated after a configuration change. The flag is taken from
 * isChangingConfigurations in onPause, carried to the new instance through the saved state, and
 * cleared once that instance has resumed.
 */
package se.tv4.common.activity

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity. Implements IApplicationForegroundObserver in order to listen for backgrounding
 * and foregrounding of the app.
 */
abstract class ActivityBase : AppCompatActivity(), ApplicationForeground.IApplicationForegroundObserver {

    protected var isOrientationChanged: Boolean = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            isOrientationChanged = savedInstanceState.getBoolean(ORIENTATION_CHANGED_KEY, false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering before counting the start lets this activity receive the foreground callback
        // that its own start may trigger.
        ApplicationForeground.instance.registerObserver(this)
        ApplicationForeground.instance.onStart(this)
    }

    override fun onStop() {
        super.onStop()
        // The stop is counted before unregistering, so this activity still gets the background
        // callback it may cause.
        ApplicationForeground.instance.onStop(this)
        ApplicationForeground.instance.unregisterObserver(this)
    }

    override fun onPostResume() {
        super.onPostResume()
        isOrientationChanged = false
    }

    override fun onPause() {
        super.onPause()
        isOrientationChanged = isChangingConfigurations
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(ORIENTATION_CHANGED_KEY, isOrientationChanged)
        super.onSaveInstanceState(outState)
    }

    override fun onApplicationEnterForeground(activity: Activity) {

    }

    override fun onApplicationEnterBackground(activity: Activity) {
    }

    companion object {

        private const val ORIENTATION_CHANGED_KEY = "ORIENTATION_CHANGED_KEY"
    }
}
