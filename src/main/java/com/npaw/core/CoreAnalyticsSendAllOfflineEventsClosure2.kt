/*
 * Adapts the offline events controller's send call into a suspend function value that returns its
 * Int result.
 */
package com.npaw.core

internal class CoreAnalyticsSendAllOfflineEventsClosure2(
    private val analytics: CoreAnalytics
) : suspend () -> Int {
    override suspend fun invoke(): Int = analytics.offlineEventsController.sendOfflineEvents()
}
