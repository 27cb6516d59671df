/*
 * Tests the offline side of the player in three parts. VideoDownloadServiceImpl asks the download
 * API on a MockWebServer for manifest, licence and expiry times. OfflineLicenseStorageImpl keeps
 * licence bytes with their metadata, and DownloadManagerImpl judges expiry from that storage and
 * prunes it. The storage and the manager are built on the same Robolectric application, so
 * licences saved by the test are the ones the manager reads and removes.
 */
package se.tv4.nordicplayer.service.offline

import androidx.media3.exoplayer.offline.DownloadService
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.OfflineConfig
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerSettings
import se.tv4.nordicplayer.service.offline.data.DownloadRequest
import se.tv4.nordicplayer.service.offline.manager.DownloadManagerImpl
import se.tv4.nordicplayer.service.offline.service.VideoDownloadServiceImpl
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseMetaData
import se.tv4.nordicplayer.service.offline.storage.OfflineLicenseStorageImpl

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Only the DNS fallback settings point at the local server; the download request goes to
     * offlineConfig's base URL, as the first test's recorded path shows.
     */
    private val playerConfig = PlayerConfig(
        "test",
        "1.0",
        PlaybackApiConfig("http://127.0.0.1:1/", "tv4play", "model", "dash", "widevine"),
        playerSettings = PlayerSettings(dnsFallbackLookupUrl = server.url("/dns-query").toString(), dnsFallbackBootstrapIps = listOf("127.0.0.1")),
    )
    private val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv")
    private val offlineConfig = OfflineConfig(server.url("/").toString(), "dash", "widevine", 1, 2_000_000, DownloadService::class.java)

    /**
     * Builds a new service on each call; its download requests use the base URL from
     * offlineConfig.
     */
    private fun downloadService() = VideoDownloadServiceImpl(playerConfig, clientConfig, offlineConfig, PlaybackApiDevice.ANDROID)

    /**
     * Reads a date-time text that has no zone as wall-clock time in the JVM's default zone, and
     * returns its epoch milliseconds.
     */
    private fun millis(text: String) = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun downloadApiGivesManifestLicenceAndExpiry() = runBlocking {
        server.enqueue(
            MockResponse().setBody(
                """{"type":"dash","expires":"2026-12-24T18:00:00Z","licenseExpires":"2026-12-31T23:00:00Z",
                   "manifestUrl":"https://cdn.test/offline.mpd",
                   "license":{"castlabsAssetId":"c","castlabsCertServer":"x","castlabsServer":"https://licence.test","castlabsToken":"t","type":"w"}}""",
            ),
        )

        val download = downloadService().load(DownloadRequest("asset1", "Match", "token"))

        val request = server.takeRequest()
        assertEquals("/download/asset1", request.requestUrl!!.encodedPath)
        assertEquals("tv4play", request.requestUrl!!.queryParameter("service"))
        assertEquals("Bearer token", request.getHeader("authorization"))
        // expires maps to playableUntil and licenseExpires to drmValidTo, each expected as the
        // response's date and time read in the default zone.
        assertEquals("https://cdn.test/offline.mpd", download.manifestUrl)
        assertEquals("https://licence.test", download.castlabsLicense!!.url)
        assertEquals(millis("2026-12-24T18:00:00"), download.playableUntil)
        assertEquals(millis("2026-12-31T23:00:00"), download.drmValidTo)
    }

    @Test
    fun licenceStorageKeepsLicencesAndFindsExpiredOnes() {
        val storage = OfflineLicenseStorageImpl(RuntimeEnvironment.getApplication())
        // Two licences with the same playableUntil, but with drmValidTo of 100 and 300.
        storage.save(byteArrayOf(1, 2, 3), OfflineLicenseMetaData("old", playableUntil = 10, drmValidTo = 100))
        storage.save(byteArrayOf(4), OfflineLicenseMetaData("new", playableUntil = 10, drmValidTo = 300))
        // Only playableUntil changes: 10 becomes 20 while drmValidTo stays 300, as the checks
        // below show.
        storage.updatePlayableUntil("new", 20)

        assertArrayEquals(byteArrayOf(1, 2, 3), storage.getLicense("old"))
        assertEquals(OfflineLicenseMetaData("new", 20, 300), storage.get("new"))
        // At time 200, "old" (drmValidTo 100) is invalid and "new" (drmValidTo 300) is not.
        assertEquals(listOf("old"), storage.getInvalidItems(200).map { it.assetId })

        storage.remove("old")
        assertNull(storage.get("old"))
        // getAll lists only "new", which relies on the store starting empty in this test.
        assertEquals(listOf("new"), storage.getAll().map { it.assetId })
    }

    @Test
    fun downloadManagerExpiresLicencesAndDropsThoseWithoutADownload() {
        val now = System.currentTimeMillis()
        val storage = OfflineLicenseStorageImpl(RuntimeEnvironment.getApplication())
        // playableUntil is one second in the past and drmValidTo one day ahead, so playback has
        // expired while the DRM licence is still valid.
        storage.save(byteArrayOf(1), OfflineLicenseMetaData("asset1", playableUntil = now - 1_000, drmValidTo = now + TimeUnit.DAYS.toMillis(1)))
        // The manager uses the same application as the storage, so it sees the licence saved
        // above.
        val manager = DownloadManagerImpl(RuntimeEnvironment.getApplication(), playerConfig, clientConfig, offlineConfig, CoroutineScope(Dispatchers.IO))

        assertEquals(true, manager.isExpired("asset1"))
        // An asset with no stored licence gives null rather than true or false.
        assertNull(manager.isExpired("other"))
        // updatePlayableUntil moves playableUntil past now, so the asset is no longer expired.
        manager.updatePlayableUntil("asset1")
        assertEquals(false, manager.isExpired("asset1"))
        // A licence valid for one more day is listed for argument 2 but not for 0.
        assertEquals(listOf("asset1"), manager.getItemsWithExpiredLicense(2).map { it.assetId })
        assertEquals(emptyList<String>(), manager.getItemsWithExpiredLicense(0).map { it.assetId })

        // There is no download for asset1, so syncing removes its licence from the store the test
        // holds.
        manager.syncCacheAndLicenseStore()
        assertNull(storage.get("asset1"))
    }
}
