/*
 * Supplies the current FastDataConfig, or null when there is none.
 */
package com.npaw.analytics.core.fastdata.repository

import com.npaw.analytics.core.fastdata.FastDataConfig

interface FastDataConfigRepository {
    fun getFastDataConfig(): FastDataConfig?
}
