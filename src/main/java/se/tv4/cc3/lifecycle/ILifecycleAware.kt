/*
 * Two-signal contract that LifecycleManager fans out to registered components.
 */
package se.tv4.cc3.lifecycle

interface ILifecycleAware {
    fun enteringBackground()
    fun enteringForeground()
}
