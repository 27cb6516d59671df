/*
 * Tests the CDN balancer of NpawPlugin against three MockWebServers. One plays the analytics and
 * balancer API endpoints; cdnA and cdnB answer with the bodies "A" and "B". Requests go through
 * the balanced Media3 data source or the balancer's OkHttp client. The tests wait for the API
 * result and then check which CDN served each segment, how a failed CDN is banned and released,
 * and what the CDN ping reports. plugin is built inside each test and destroyed in tearDown.
 */
package com.npaw

import android.net.Uri
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import com.npaw.balancer.BalancerOptions
import com.npaw.core.options.AnalyticsOptions
import com.npaw.media3.exoplayer.Media3ExoPlayerBalancer
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BalancerTest {
    private val npaw = MockWebServer() // FastData, the collector and the balancer API
    private val cdnA = MockWebServer()
    private val cdnB = MockWebServer()
    private lateinit var plugin: NpawPlugin

    /**
     * The dispatcher has to be set before start so that every request, including the first, gets
     * the lambda's answer.
     */
    private fun serve(server: MockWebServer, answer: (RecordedRequest) -> MockResponse) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
    }

    @After
    fun tearDown() {
        // Every test must assign plugin, or this lateinit read throws.
        plugin.destroy()
        listOf(npaw, cdnA, cdnB).forEach { it.shutdown() }
    }

    @Test
    fun balancedDataSourceFollowsTheApiSettingsFallsBackAndSendsItsPing() {
        // cdnA fails only seg2.ts, which lets one test see both the fallback and the ban.
        serve(cdnA) { if (it.path == "/seg2.ts") MockResponse().setResponseCode(500) else MockResponse().setBody("A") }
        serve(cdnB) { MockResponse().setBody("B") }
        serve(npaw) {
            when {
                it.path!!.startsWith("/data") ->
                    MockResponse().setBody("""{"q":{"h":"${npaw.hostName}:${npaw.port}","c":"tok"}}""")
                // The path matched here carries the account "tv4" and the profile "sport" that the
                // builder below is given.
                it.path!!.startsWith("/tv4/sport/decision") -> MockResponse().setBody(
                    """{"UUID":"u1","activeSwitching":"CDN_PRIORITY","providers":[
                    {"name":"cdnA","provider":"A","url":"http://localhost:${cdnA.port}"},
                    {"name":"cdnB","provider":"B","url":"http://127.0.0.1:${cdnB.port}"}],
                    "customData":{"options":{"isLive":true}}}"""
                )
                else -> MockResponse()
            }
        }
        plugin = NpawPlugin.Builder(RuntimeEnvironment.getApplication(), "tv4")
            .setAnalyticsOptions(AnalyticsOptions.Builder().setHost("${npaw.hostName}:${npaw.port}").setHttps(false).build())
            .setBalancerOptions(BalancerOptions().apply { profileName = "sport"; apiUrl = npaw.url("/").toString() })
            .build()
        val dataSourceFactory = Media3ExoPlayerBalancer(plugin).dataSourceFactory
        // Every read asks for a cdnA URL, and the body shows which CDN actually served it.
        fun read(path: String): String {
            val dataSource = dataSourceFactory.createDataSource()
            dataSource.open(DataSpec(Uri.parse("http://localhost:${cdnA.port}/$path")))
            return String(DataSourceUtil.readToEnd(dataSource)).also { dataSource.close() }
        }

        read("index.m3u8")
        val deadline = System.currentTimeMillis() + 5000
        // The manifest read starts the API call asynchronously. The loop waits up to 5 s for the
        // settings whose UUID is u1.
        while (plugin.balancer.currentSettings.UUID != "u1" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Takes analytics requests until the balancer API call appears. Its resource parameter is
        // the manifest URL that was asked for.
        val apiRequest = generateSequence { npaw.takeRequest(1, TimeUnit.SECONDS) }.first { it.path!!.startsWith("/tv4") }
        assertEquals("http://localhost:${cdnA.port}/index.m3u8", apiRequest.requestUrl!!.queryParameter("resource"))
        assertEquals("7.3.13", apiRequest.requestUrl!!.queryParameter("v"))
        assertTrue(plugin.balancerOptions.isLive) // from the API's customData.options

        assertEquals("A", read("seg1.ts")) // the first CDN of the settings
        assertEquals("B", read("seg2.ts")) // the first CDN fails: the next one serves
        assertEquals("B", read("seg3.ts")) // the failed CDN is banned
        // Moving the clock forward by the probing expiry is what releases the ban on cdnA.
        ShadowSystemClock.advanceBy(Duration.ofMillis(plugin.balancerOptions.chunkExpirationProbingMs.toLong()))
        assertEquals("A", read("seg4.ts")) // until its ban expires
        // seg2 reached cdnA and failed; seg3 never reached it.
        assertEquals(listOf("/index.m3u8", "/seg1.ts", "/seg2.ts", "/seg4.ts"), List(cdnA.requestCount) { cdnA.takeRequest().path })

        // Destroying the balancer sends the CDN ping that is read next.
        plugin.balancer.destroy()
        val ping = generateSequence { npaw.takeRequest(10, TimeUnit.SECONDS) }.first { it.path!!.startsWith("/cdn") }
        val cdns = JSONObject(ping.requestUrl!!.queryParameter("data")!!).getJSONObject("cdns")
        assertEquals(1, cdns.getJSONObject("A").getInt("errors"))
        // A downloaded seg1 and seg4, while B downloaded seg2 and seg3; the manifest read is not
        // counted.
        assertEquals(2, cdns.getJSONObject("A").getInt("downloaded_chunks"))
        assertEquals(2, cdns.getJSONObject("B").getInt("downloaded_chunks"))
        assertEquals("u1", ping.requestUrl!!.queryParameter("cdnBalancerResponseUUID"))
    }

    @Test
    fun refusedApiCallLeavesRequestsOnTheirOwnHost() {
        serve(cdnA) { MockResponse().setBody("A") }
        serve(cdnB) { MockResponse().setBody("B") }
        serve(npaw) {
            if (it.path!!.startsWith("/tv4")) MockResponse().setResponseCode(400).setBody("ERROR_INVALID_ACCOUNT")
            else MockResponse().setBody("""{"q":{"h":"${npaw.hostName}:${npaw.port}","c":"tok"}}""")
        }
        plugin = NpawPlugin.Builder(RuntimeEnvironment.getApplication(), "tv4")
            .setAnalyticsOptions(AnalyticsOptions.Builder().setHost("${npaw.hostName}:${npaw.port}").setHttps(false).build())
            .setBalancerOptions(BalancerOptions().apply { apiUrl = npaw.url("/").toString() })
            .build()
        val client = plugin.balancer.client
        // The use block closes the response after its body has been read.
        fun get(path: String) = client.newCall(okhttp3.Request.Builder().url(cdnA.url(path)).build()).execute().use { it.body!!.string() }

        get("/index.m3u8")
        val deadline = System.currentTimeMillis() + 5000
        // The status is set asynchronously after the manifest request, so the loop waits up to 5 s
        // for it.
        while (plugin.balancer.diagnostics.manifestApiResponseStatus !is com.npaw.diagnostics.balancer.ApiResponseStatus.InvalidAccountCode &&
            System.currentTimeMillis() < deadline
        ) Thread.sleep(20)
        assertEquals(com.npaw.diagnostics.balancer.ApiResponseStatus.InvalidAccountCode, plugin.balancer.diagnostics.manifestApiResponseStatus)
        assertEquals("A", get("/seg1.ts"))
        assertEquals(0, cdnB.requestCount)
    }
}
