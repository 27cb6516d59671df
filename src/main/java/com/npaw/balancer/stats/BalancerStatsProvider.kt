package com.npaw.balancer.stats

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.stats.BalancerStats

/** What the balancer's stats are read from. */
interface BalancerStatsProvider {
    val version: String
    val options: BalancerOptions
    val currentSettings: Settings
    val stats: BalancerStats
}
