/*
 * Checks the fallback path of FailsafeDns. When the wrapped system resolver throws, the lookup is
 * sent to a DNS-over-HTTPS URL on a local MockWebServer, whose dispatcher builds a wire-format
 * reply, and the result is then kept for getLastLookupResult. With an empty URL and no bootstrap
 * addresses, the system resolver's UnknownHostException reaches the caller and the server is never
 * asked.
 */
package se.tv4.nordicplayer.player.workaround

import android.util.Base64
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FailsafeDnsTest {
    // A DNS-over-HTTPS stand-in: every A query is answered with 127.0.0.1, other types with no answer.
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query arrives as the URL-safe Base64 "dns" parameter of a GET request.
                val query = Base64.decode(request.requestUrl!!.queryParameter("dns"), Base64.URL_SAFE)
                // A question ends with a two-byte type and a two-byte class, so the byte three
                // from the end is the low byte of the type, which is 1 for an A query.
                val isA = query[query.size - 3].toInt() == 1
                // The reply reuses the query's two-byte ID and its question (everything from
                // offset 12, after the header), with an answer count of 1 for A queries and 0
                // otherwise; writeInt(0) zeroes the two remaining counts.
                val answer = Buffer()
                    .write(query, 0, 2).writeShort(0x8180).writeShort(1).writeShort(if (isA) 1 else 0).writeInt(0)
                    .write(query, 12, query.size - 12)
                // The answer record has a name reference, type, class, a TTL, a 4-byte length and
                // then the address itself.
                if (isA) answer.writeShort(0xC00C).writeShort(1).writeShort(1).writeInt(60).writeShort(4).write(byteArrayOf(127, 0, 0, 1))
                return MockResponse().setHeader("Content-Type", "application/dns-message").setBody(answer)
            }
        }
        start()
    }
    private val failingSystemDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> = throw UnknownHostException(hostname)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun unresolvableHostIsLookedUpAtTheFallbackServer() {
        val dns = FailsafeDns(failingSystemDns, OkHttpClient(), server.url("/dns-query").toString(), listOf("127.0.0.1"))

        val addresses = dns.lookup("video.test")

        // distinct() lets the lookup return the same address more than once without failing the
        // assertion.
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), addresses.distinct())
        // The DoH request must go to the configured path.
        assertEquals("/dns-query", server.takeRequest().requestUrl!!.encodedPath)
        // getLastLookupResult must give back the same list that the lookup returned.
        assertEquals(addresses, dns.getLastLookupResult("video.test"))
    }

    @Test
    fun withoutAFallbackUrlTheSystemErrorStands() {
        // An empty fallback URL and an empty bootstrap list leave nothing to fall back on.
        val dns = FailsafeDns(failingSystemDns, OkHttpClient(), "", emptyList())
        try {
            dns.lookup("video.test")
            fail("no fallback")
        } catch (e: UnknownHostException) {
            // The message is the hostname, as failingSystemDns sets it, so the system resolver's
            // error is what reaches the caller.
            assertEquals("video.test", e.message)
        }
        assertEquals(0, server.requestCount)
    }
}
