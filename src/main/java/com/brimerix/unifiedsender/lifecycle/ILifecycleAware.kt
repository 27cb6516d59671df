package com.brimerix.unifiedsender.lifecycle

/**
 * "Lifecycle" interface for classes which need to perform custom lifecycle events. Use with a
 * [LifecycleManager] to ensure that [ILifecycleAware.enteringBackground] and
 * [ILifecycleAware.enteringForeground] operations are performed.
 */
interface ILifecycleAware {

    /**
     * The application is entering background and any last operations should be performed.
     */
    fun enteringBackground()

    /**
     * The application is entering foreground and any changes for the new lifecycle should be performed.
     */
    fun enteringForeground()
}
