package com.npaw.balancer.models.api

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** One CDN of the API settings: its [name], its [provider] and the base [url] its segments are fetched from. */
data class CdnInfo(
    val name: String,
    val provider: String,
    val url: String,
    val isActive: Boolean = true
) {
    val httpUrl: HttpUrl? get() = url.toHttpUrlOrNull()

    val host: String? get() = httpUrl?.host
}
