/*
 * Returns, in a fixed order, the four objects offered as parameter providers: the options, the app
 * analytics instance, core, and core's params.
 */
package com.npaw.analytics.app.params

import com.npaw.analytics.app.AppAnalytics
import com.npaw.analytics.core.CoreAnalytics
import com.npaw.analytics.core.options.AnalyticsOptions
import com.npaw.analytics.core.params.repository.ParamsProviders

class AppParamsProvider(
    private val analyticsOptions: AnalyticsOptions,
    private val core: CoreAnalytics,
    private val appAnalytics: AppAnalytics
): ParamsProviders {

    /**
     * A new list is built on each call, so core.coreParams is read at call time rather than
     * captured at construction.
     */
    override fun getProviders(): List<Any> {
        return listOf(
            analyticsOptions,
            appAnalytics,
            core,
            core.coreParams,
        )
    }
}
