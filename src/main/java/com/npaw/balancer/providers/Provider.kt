package com.npaw.balancer.providers

import android.os.SystemClock
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A source the balancer can fetch a request from. It keeps the averages the switcher orders by: bandwidth
 * and latency, as exponential moving averages weighted by [lastMeasurementWeight].
 */
abstract class Provider(val name: String) {
    @Volatile
    var banned: Boolean = false
        private set
    var bannedCount = 0
        private set
    var unbannedCount = 0
        private set
    protected var bannedAtMilliseconds = 0L
        private set

    @Volatile
    var emaBandwidthBitsPerSecond: Double? = null
        private set

    @Volatile
    var emaLatencyMilliseconds: Double? = null
        private set

    /** When this provider last served a video segment (elapsed realtime, ms). */
    @Volatile
    var lastDownloadedVideoElapsedTimeMilliseconds: Long = 0L
        protected set

    var lastMeasurementWeight: Double = 0.5

    @Synchronized
    fun setBanned(value: Boolean) {
        if (value == banned) return
        banned = value
        if (value) {
            bannedCount++
            bannedAtMilliseconds = SystemClock.elapsedRealtime()
        } else {
            unbannedCount++
        }
    }

    open fun isValid(): Boolean = !banned

    /** Without probing every provider may be tried, banned or not. */
    open fun isValidForTesting(): Boolean = true

    protected fun addBandwidthMeasurement(bitsPerSecond: Double) {
        emaBandwidthBitsPerSecond = ema(emaBandwidthBitsPerSecond, bitsPerSecond)
    }

    protected fun addLatencyMeasurement(milliseconds: Double) {
        emaLatencyMilliseconds = ema(emaLatencyMilliseconds, milliseconds)
    }

    private fun ema(average: Double?, value: Double) =
        average?.let { lastMeasurementWeight * value + (1 - lastMeasurementWeight) * it } ?: value

    /** Fetches the request of [chain] from this provider. */
    abstract fun execute(chain: Interceptor.Chain): Response

    /** The response of a call this provider served has been read; false if it did not serve [call]. */
    abstract fun onResponseBodyEnd(call: Call, byteCount: Long): Boolean
}
