package com.npaw.balancer

import com.npaw.balancer.models.api.Settings
import com.npaw.shared.extensions.Log

/**
 * Asks the balancer API for the settings of [manifestUrl]. A failed call is registered with the diagnostics and
 * rethrown, so that the current settings stay in force.
 */
internal suspend fun requestSettings(
    balancer: Balancer,
    manifestUrl: String,
    queryParameters: Map<String, String>
): Settings = try {
    balancer.api.getSettings(
        balancer.accountCode,
        balancer.options.profileName ?: "default",
        manifestUrl,
        queryParameters
    )
} catch (throwable: Throwable) {
    Log.balancer.warn("Balancer API call failed: $throwable")
    balancer.diagnostics.registerApiThrowable(throwable)
    throw throwable
}
