package com.npaw.balancer.models.api

/** How the balancer orders the CDNs of a request; NONE leaves requests alone. */
enum class SwitchingMethod {
    NONE,
    QUALITY_PRIORITY,
    CDN_PRIORITY;

    companion object {
        fun from(value: String?): SwitchingMethod =
            entries.firstOrNull { it.name.equals(value?.replace('-', '_'), ignoreCase = true) } ?: NONE
    }
}
