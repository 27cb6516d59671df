package com.brimerix.unifiedsender.lifecycle

import com.brimerix.unifiedsender.logging.Logger
import java.util.ArrayList

/**
 * [LifecycleManager] class which is responsible for signalling [ILifecycleAware] implementations to
 * perform any lifecycle related changes.
 *
 * @constructor Create empty Lifecycle manager
 */
class LifecycleManager : ILifecycleAware {

    private val logger = Logger(LifecycleManager::class.java.simpleName)

    /**
     * Components are signalled in registration order, and each one appears at most once.
     */
    private val components: MutableList<ILifecycleAware> = ArrayList()

    /**
     * Signal every registered component that the application is entering background.
     * Failures are logged and do not stop the remaining components from being signalled.
     */
    override fun enteringBackground() {
        // Each call has its own try block, so a throwing component does not skip the components
        // registered after it.
        components.forEach {
            try {
                it.enteringBackground()
            } catch (Exception: Exception) {
                logger.warn("enteringBackground", "Failed to signal to component: $it, Exception: $Exception")
            }
        }
    }

    /**
     * Signal every registered component that the application is entering foreground.
     * Failures are logged and do not stop the remaining components from being signalled.
     */
    override fun enteringForeground() {
        components.forEach {
            try {
                it.enteringForeground()
            } catch (Exception: Exception) {
                logger.warn("enteringForeground", "Failed to signal to component: $it, Exception: $Exception")
            }
        }
    }

    /**
     * Register Component
     *
     * @param component The [ILifecycleAware] to register
     */
    fun registerComponent(component: ILifecycleAware) {
        // Equality comes from the component's equals, so a repeated registration is ignored and
        // never signals a component twice per event.
        if (!components.contains(component)) {
            components.add(component)
        }
    }

    /**
     * Unregister Component
     *
     * @param component The [ILifecycleAware] to unregister
     */
    fun unregisterComponent(component: ILifecycleAware) {
        // Removing a component that was never registered leaves the list unchanged.
        components.remove(component)
    }
}
