/*
 * Lets subclasses react when the fragment's page becomes visible, and tells them whether that
 * visibility comes from a configuration change. The flag is set in onPause from the activity's
 * changing-configurations state, written in onSaveInstanceState, read back in onCreate and passed
 * to the hook in onStart.
 */
package se.tv4.common.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import timber.log.Timber

abstract class BaseFragment : Fragment() {

    protected open fun onPageViewVisibilityChanged(orientationChanged: Boolean) {
    }

    protected var isOrientationChanged: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On first creation the bundle is null, so the flag starts false.
        isOrientationChanged = savedInstanceState?.getBoolean(ORIENTATION_CHANGED_KEY, false) ?: false

        // Re-hides a fragment that was saved while hidden; the hide transaction needs the fragment
        // attached to its manager.
        if (savedInstanceState?.getBoolean(HIDDEN_KEY, false) ?: false && isAdded) {
            parentFragmentManager.beginTransaction()
                    .hide(this)
                    .commit()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (view != null && isResumed) {
            // Hide or show is never a configuration change, so false is passed.
            onPageViewVisibilityChanged(false)
        }
    }

    override fun onStart() {
        super.onStart()
        Timber.d("onStart - orientationChanged: %b", isOrientationChanged)
        onPageViewVisibilityChanged(isOrientationChanged)
    }

    override fun onPause() {
        super.onPause()
        // This runs after onPause and before onSaveInstanceState, so the saved flag reflects
        // whether this stop comes from a configuration change.
        isOrientationChanged = activity?.isChangingConfigurations == true
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        if (isHidden) {
            bundle.putBoolean(HIDDEN_KEY, true)
        }

        bundle.putBoolean(ORIENTATION_CHANGED_KEY, isOrientationChanged)

        super.onSaveInstanceState(bundle)
    }

    protected val isTrackingForOrientationDisabled: Boolean
        get() {
            return ORIENTATION_TRACKING_DISABLED
        }

    companion object {
        private const val HIDDEN_KEY = "hidden"
        private const val ORIENTATION_CHANGED_KEY = "orientationChanged"
        private const val ORIENTATION_TRACKING_DISABLED = true
    }
}
