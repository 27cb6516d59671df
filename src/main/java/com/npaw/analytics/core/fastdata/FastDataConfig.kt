/*
 * Holds the FastData answer under short JSON keys. Timings are given in seconds, fall back to
 * defaults when a key is missing, and are also exposed in milliseconds.
 */
package com.npaw.analytics.core.fastdata

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FastDataConfig(
    @Json(name = "h") val host: String = "",
    @Json(name = "c") val token: String? = "",
    @Json(name = "pt") val pingTime: Int = DEFAULT_PING_TIME_S,
    @Json(name = "bt") val beatTime: Int = DEFAULT_BEAT_TIME_S,
    @Json(name = "st") val sessionTime: Int = DEFAULT_SESSION_TIME_S
) {
    /**
     * For example, the default pingTime of 5 gives 5000 ms, and the default beatTime of 30 gives
     * 30000 ms.
     */
    val pingTimeMS: Long = (pingTime * 1000).toLong()
    val beatTimeMS: Long = (beatTime * 1000).toLong()

    companion object {
        private const val DEFAULT_PING_TIME_S = 5
        private const val DEFAULT_BEAT_TIME_S = 30
        private const val DEFAULT_SESSION_TIME_S = 120

        // Has an empty host and a null token, and serves as the placeholder config while a request
        // is pending or after it fails.
        fun base() = FastDataConfig(host = "", token = null)
    }
}
