/*
 * Relays background and foreground signals to every registered component, and implements the same
 * contract itself. Each call is wrapped in its own try, so a component that throws is logged and
 * the rest still get the signal.
 */
package se.tv4.cc3.lifecycle

import timber.log.Timber

class LifecycleManager : ILifecycleAware {
    /**
     * Insertion-ordered set: components are signalled in registration order, and registering an
     * equal component twice adds nothing.
     */
    private val components: MutableSet<ILifecycleAware> = mutableSetOf()

    override fun enteringBackground() {
        components.forEach {
            try {
                it.enteringBackground()
            } catch (e: Exception) {
                Timber.w(e, "Failed to signal to component: $it")
            }
        }
    }

    override fun enteringForeground() {
        components.forEach {
            try {
                it.enteringForeground()
            } catch (e: Exception) {
                Timber.w(e, "Failed to signal to component: $it")
            }
        }
    }

    fun registerComponent(component: ILifecycleAware) {
        components.add(component)
    }

    fun unregisterComponent(component: ILifecycleAware) {
        components.remove(component)
    }
}
