/*
 * Answers getFastDataConfig by delegating to the given CoreAnalytics, so whatever that call
 * returns, including null, is passed through unchanged.
 */
package com.npaw.analytics.core.fastdata.repository

import com.npaw.analytics.core.CoreAnalytics
import com.npaw.analytics.core.fastdata.FastDataConfig

class FastDataConfigRepositoryImpl(
    private val coreAnalytics: CoreAnalytics
) : FastDataConfigRepository {

    override fun getFastDataConfig(): FastDataConfig? {
        return coreAnalytics.getFastDataConfig()
    }

}
