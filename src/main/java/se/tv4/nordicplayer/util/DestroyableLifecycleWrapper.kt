/*
 * Provides a child lifecycle that mirrors the parent's state through an observer until destroy is
 * called. destroy detaches the observer and moves the child to DESTROYED, so the child's observers
 * can end early while the parent lives on.
 */
package se.tv4.nordicplayer.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

internal class DestroyableLifecycleWrapper(private val parentLifecycle: Lifecycle) :
    LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle = registry

    private val observer = LifecycleEventObserver { _, event ->
        registry.currentState = event.targetState
    }

    init {
        parentLifecycle.addObserver(observer)
    }

    fun destroy() {
        parentLifecycle.removeObserver(observer)
        // Skipped while INITIALIZED, because LifecycleRegistry does not allow moving from
        // INITIALIZED straight to DESTROYED.
        if (registry.currentState != Lifecycle.State.DESTROYED &&
            registry.currentState != Lifecycle.State.INITIALIZED
        ) {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
