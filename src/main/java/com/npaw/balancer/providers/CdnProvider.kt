/*
 * Routes an intercepted request to one CDN and keeps that CDN's counters. execute points the
 * request at the CDN's scheme, host and port. On success it counts the response and remembers the
 * call with its send time. The OkHttp event listener later reports the body size through
 * onResponseBodyEnd, which adds the bytes and a bandwidth sample computed from that send time. A
 * failed attempt bans the provider, and isValid lifts the ban once the probing interval has
 * passed.
 */
package com.npaw.balancer.providers

import android.os.SystemClock
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.CdnInfo
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.utils.extensions.isVideo
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A CDN of the API settings: it fetches a request from its own base URL (same path and query) and counts what
 * it served. A failed CDN is banned until [BalancerOptions.chunkExpirationProbingMs] has passed.
 */
class CdnProvider(
    val info: CdnInfo,
    private val options: BalancerOptions
) : Provider(info.name) {
    /**
     * These counters only grow and are changed only inside this class. A provider whose CdnInfo
     * changes is replaced by the factory, which starts them again at zero.
     */
    var responseCount = 0
        private set
    var errors = 0
        private set
    var responseBodyBytes = 0L
        private set
    var responseTimeMilliseconds = 0L
        private set
    var videoResponseCount = 0
        private set
    var videoResponseBodyBytes = 0L
        private set
    var videoResponseTimeMilliseconds = 0L
        private set
    var lastDownloadedOriginalSegmentURL: String? = null
        private set
    /**
     * Lowest and highest bandwidth in bits per second over all response bodies read. They are null
     * until the first body ends.
     */
    private var minimumBandwidth: Double? = null
    private var maximumBandwidth: Double? = null

    /** The calls this CDN answered, with when they were sent and whether they fetched video. */
    private val servedCalls = ConcurrentHashMap<Call, Pair<Long, Boolean>>()

    override fun isValid(): Boolean {
        // The ban is lifted only here, lazily, once it has lasted chunkExpirationProbingMs. For
        // example, a CDN banned at 10 000 ms with a 30 000 ms interval becomes valid at the first
        // check at or after 40 000 ms.
        if (banned && SystemClock.elapsedRealtime() - bannedAtMilliseconds >= options.chunkExpirationProbingMs) {
            setBanned(false)
        }
        return !banned
    }

    override fun execute(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // An unparsable CDN URL fails the attempt with an IOException that the loader catches,
        // without counting an error or banning the CDN.
        val base = info.httpUrl ?: throw IOException("Invalid URL of CDN $name: ${info.url}")
        val url = original.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        val sentAt = SystemClock.elapsedRealtime()
        val response = try {
            chain.proceed(original.newBuilder().url(url).build())
        } catch (e: IOException) {
            onError()
            throw e
        }
        // A non-2xx answer also bans the CDN but is returned unchanged for the caller to close.
        if (!response.isSuccessful) {
            onError()
            return response
        }
        // elapsed runs until the response headers are returned, not until the body has been
        // downloaded.
        val elapsed = SystemClock.elapsedRealtime() - sentAt
        val isVideo = original.url.isVideo
        synchronized(this) {
            responseCount++
            responseTimeMilliseconds += elapsed
            if (isVideo) {
                videoResponseCount++
                videoResponseTimeMilliseconds += elapsed
                lastDownloadedOriginalSegmentURL = original.url.toString()
                // This timestamp is what the CDN-priority order sorts on to find the provider
                // unused for the longest time.
                lastDownloadedVideoElapsedTimeMilliseconds = SystemClock.elapsedRealtime()
            }
        }
        addLatencyMeasurement(elapsed.toDouble())
        // Recorded so that onResponseBodyEnd can find this call's send time and whether it fetched
        // video.
        servedCalls[chain.call()] = sentAt to isVideo
        return response
    }

    override fun onResponseBodyEnd(call: Call, byteCount: Long): Boolean {
        // Returning false for a call this provider did not serve lets the listener ask the next
        // provider. Removing the entry makes a repeated end event for the same call count nothing.
        val (sentAt, isVideo) = servedCalls.remove(call) ?: return false
        synchronized(this) {
            responseBodyBytes += byteCount
            if (isVideo) videoResponseBodyBytes += byteCount
        }
        // The duration runs from sending to the end of the body and is at least 1 ms, so it is
        // never zero. For example, 500 000 bytes over 2 000 ms gives 4 000 000 / 2.0 = 2 000 000
        // bits per second.
        val seconds = (SystemClock.elapsedRealtime() - sentAt).coerceAtLeast(1) / 1000.0
        val bitsPerSecond = byteCount * 8 / seconds
        minimumBandwidth = minOf(minimumBandwidth ?: bitsPerSecond, bitsPerSecond)
        maximumBandwidth = maxOf(maximumBandwidth ?: bitsPerSecond, bitsPerSecond)
        addBandwidthMeasurement(bitsPerSecond)
        return true
    }

    /**
     * Every failure adds to errors. setBanned ignores a repeated ban, so bannedCount rises only
     * when the CDN goes from unbanned to banned.
     */
    @Synchronized
    private fun onError() {
        errors++
        setBanned(true)
    }

    /**
     * Synchronized on the same lock as the counter updates, so the snapshot reads them as one
     * consistent set.
     */
    @Synchronized
    fun toStats() = BalancerStats.Cdn(
        provider = info.provider,
        name = name,
        banned = banned,
        bannedCount = bannedCount,
        unbannedCount = unbannedCount,
        lastDownloadedOriginalSegmentURL = lastDownloadedOriginalSegmentURL,
        responseTimeMilliseconds = responseTimeMilliseconds,
        responseBodyBytes = responseBodyBytes,
        responseCount = responseCount,
        videoResponseTimeMilliseconds = videoResponseTimeMilliseconds,
        videoResponseBodyBytes = videoResponseBodyBytes,
        videoResponseCount = videoResponseCount,
        errors = errors,
        minimumBandwidthBitsPerSecond = minimumBandwidth,
        maximumBandwidthBitsPerSecond = maximumBandwidth,
        averageLatencyMilliseconds = emaLatencyMilliseconds
    )
}
