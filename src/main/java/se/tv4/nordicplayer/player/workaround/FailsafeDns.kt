/*
 * Resolves host names through the given system resolver. If that throws a SecurityException or
 * UnknownHostException and a fallback URL is set, it retries through a DNS-over-HTTPS resolver.
 * Every successful result goes into a 100-entry LRU cache keyed by host name. getLastLookupResult
 * reads that cache, and the cache also answers when the fallback lookup itself fails. The
 * secondary constructor's resolver uses the given client, GET requests, IPv6 results and any
 * bootstrap IPs that parse.
 */
package se.tv4.nordicplayer.player.workaround

import android.util.LruCache

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

import timber.log.Timber

internal class FailsafeDns constructor(
    private val systemDns: Dns,
    private val dnsFallbackLookupUrl: String,
    private val makeFallbackDns: () -> DnsOverHttps
) : Dns {
    /**
     * Built lazily, so no DNS-over-HTTPS client is made unless a system lookup fails while the
     * fallback URL is set.
     */
    private val fallbackDns: DnsOverHttps by lazy { makeFallbackDns() }

    private val lookupCache = LruCache<String, List<InetAddress>>(DNS_CACHE_MAX_SIZE)

    constructor(
        systemDns: Dns,
        httpClient: OkHttpClient,
        dnsFallbackLookupUrl: String,
        dnsFallbackBootstrapIps: List<String>
    ) : this(
        systemDns = systemDns,
        dnsFallbackLookupUrl = dnsFallbackLookupUrl,
        makeFallbackDns = {
            DnsOverHttps.Builder()
                .client(httpClient)
                .url(dnsFallbackLookupUrl.toHttpUrl())
                .bootstrapDnsHosts(makeBootstrapDnsIps(dnsFallbackBootstrapIps))
                .includeIPv6(true)
                .post(false)
                .build()
        }
    )

    override fun lookup(hostname: String): List<InetAddress> {
        val result = try {
            systemDns.lookup(hostname)
        } catch (e: SecurityException) {
            Timber.w(e, "Fallback DNS lookup enabled for hostname: $hostname")
            // With the fallback disabled this returns null, so the original system error is
            // rethrown.
            fallbackLookupIfEnabled(hostname)
                ?: throw e
        } catch (e: UnknownHostException) {
            Timber.w(e, "Fallback DNS lookup enabled for hostname: $hostname")
            fallbackLookupIfEnabled(hostname)
                ?: throw e
        }

        Timber.d("Cache address $hostname -> $result")
        lookupCache.put(hostname, result)

        return result
    }

    /**
     * Returns the last [List] of [InetAddress] found for given [hostname] if exists within
     * the cache or `null` if no such entry exists.
     */
    fun getLastLookupResult(hostname: String): List<InetAddress>? = lookupCache[hostname]

    private fun fallbackLookupIfEnabled(hostname: String): List<InetAddress>? =
        try {
            if (dnsFallbackLookupUrl.isNotEmpty()) {
                fallbackDns.lookup(hostname)
            } else {
                null
            }
        } catch (e: Exception) {
            // Any fallback failure is answered with the host's last cached result. With none
            // cached, the fallback's own exception propagates instead of the system one.
            lookupCache[hostname] ?: throw e
        }

    companion object {
        private fun makeBootstrapDnsIps(dnsFallbackBootstrapIps: List<String>): List<InetAddress>? {
            val bootstrapIps = dnsFallbackBootstrapIps.mapNotNull { ipAddress ->
                try {
                    InetAddress.getByName(ipAddress)
                } catch (e: UnknownHostException) {
                    Timber.w(e, "Failed to read fallback DNS lookup IP $ipAddress")
                    null
                }
            }
            // Null rather than an empty list when no entry parses as an address.
            return bootstrapIps.takeIf { it.isNotEmpty() }
        }

        private const val DNS_CACHE_MAX_SIZE = 100
    }
}
