package com.npaw.analytics.session

import com.npaw.core.CoreAnalytics
import com.npaw.core.options.AnalyticsOptions
import com.npaw.shared.core.params.Param
import com.npaw.shared.core.params.repository.ParamsProviders

/** The param providers of a session: its own params, the core's, and the account. */
internal class SessionParamsProvider(
    private val analyticsOptions: AnalyticsOptions,
    private val coreAnalytics: CoreAnalytics,
    private val session: Session
) : ParamsProviders {
    @get:Param(key = "system", priority = 10)
    val accountCode: String
        get() = coreAnalytics.accountCode

    override fun getProviders(): List<Any> = listOf(this, session.sessionParams, coreAnalytics.coreParams)
}
