/*
 * Lifecycle observer that runs the given action each time the observed owner reports onDestroy.
 */
package se.tv4.nordicplayer.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Runs action when lifecycle-owner is destroyed
 */
class UtilsWhenDestroyedClosure2x1 internal constructor(private val action: () -> Unit) : DefaultLifecycleObserver {

    override fun onDestroy(owner: LifecycleOwner) {
        action()
    }
}
