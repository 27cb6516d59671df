/*
 * Destroys the plugin's core, then marks the plugin as destroyed.
 */
package com.npaw

import kotlinx.coroutines.CoroutineScope

internal class UnifiedPluginDestroyClosure1x3(
    private val plugin: UnifiedPlugin
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        plugin.core.destroy()

        // The flag is only set once the core destroy returns, so an exception from the core leaves
        // it unchanged.
        if (!plugin.destroyed) {
            plugin.destroyed = true
        }
    }
}
