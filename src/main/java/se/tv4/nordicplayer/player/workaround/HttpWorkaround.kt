/*
 * Builds OkHttpClient instances that share one connection pool, keeping 5 idle connections for 5
 * minutes. All of them apply the same timeout to connect, read and write. Each client resolves
 * hosts through its own new FailsafeDns. That resolver's DNS-over-HTTPS traffic goes over a
 * separate client using plain system DNS and no cache. A network interceptor records the address
 * each connection reached, so getLastLookupResult can report it for a URL's host.
 */
package se.tv4.nordicplayer.player.workaround

import android.net.Uri
import android.util.LruCache

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.OkHttpClient

import se.tv4.nordicplayer.util.newDefaultOkHttpClientBuilder

internal class HttpWorkaround(
    private val requestTimeoutMs: Long,
    private val dnsFallbackLookupUrl: String,
    private val dnsFallbackBootstrapIps: List<String>
) {
    /**
     * Shared by every client from getOkHttpClient, so connections are reused across them.
     */
    private val connectionPool = ConnectionPool(
        maxIdleConnections = MAX_IDLE_CONNECTIONS,
        keepAliveDuration = KEEP_ALIVE_DURATION_MIN,
        timeUnit = TimeUnit.MINUTES,
    )

    private fun createBaseOkHttpClientBuilder(clientUserAgent: String?) =
        newDefaultOkHttpClientBuilder(clientUserAgent = clientUserAgent)
            .connectTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
            .dispatcher(
                Dispatcher().apply {
                    // A fresh Dispatcher per client, so this 15-request limit per host is counted
                    // separately for each client.
                    maxRequestsPerHost = MAX_REQUESTS_PER_HOST
                }
            )
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .connectionPool(connectionPool)

    /**
     * A new instance on each call, with its own empty lookup cache.
     */
    private fun failsafeDns(clientUserAgent: String?): FailsafeDns {
        return FailsafeDns(
            systemDns = Dns.SYSTEM,
            httpClient = newDefaultOkHttpClientBuilder(clientUserAgent = clientUserAgent)
                .connectTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(requestTimeoutMs, TimeUnit.MILLISECONDS)
                .cache(null)
                .dns(Dns.SYSTEM)
                .build(),
            dnsFallbackLookupUrl = dnsFallbackLookupUrl,
            dnsFallbackBootstrapIps = dnsFallbackBootstrapIps
        )
    }

    /**
     * Keyed by host name and holds one address per host, from the latest connection, with at most
     * 100 entries.
     */
    private val networkLookupCache = LruCache<String, InetAddress>(DNS_CACHE_MAX_SIZE)

    fun getOkHttpClient(clientUserAgent: String?): OkHttpClient =
        createBaseOkHttpClientBuilder(clientUserAgent = clientUserAgent)
            .dns(failsafeDns(clientUserAgent))
            .addNetworkInterceptor { chain ->
                val address = chain.connection()?.socket()?.inetAddress
                if (address != null) {
                    networkLookupCache.put(address.hostName, address)
                }
                // Passes the request on unchanged; the interceptor only observes.
                chain.proceed(chain.request())
            }
            .build()

    /**
     * Returns the last [List] of [InetAddress] found for given [url] if exists
     * within the cache or `null` if no such entry exists.
     */
    fun getLastLookupResult(url: String, clientUserAgent: String?): List<InetAddress>? = Uri.parse(url).host?.let { hostname ->
        val address = networkLookupCache.get(hostname)

        // A recorded connection address wins and is returned as a one-item list. A URL without a
        // host gives null.
        if (address != null) {
            listOf(address)
        } else {
            failsafeDns(clientUserAgent).getLastLookupResult(hostname)
        }
    }

    companion object {
        private const val MAX_IDLE_CONNECTIONS = 5
        private const val KEEP_ALIVE_DURATION_MIN = 5L
        private const val MAX_REQUESTS_PER_HOST = 15
        private const val DNS_CACHE_MAX_SIZE = 100
    }
}
