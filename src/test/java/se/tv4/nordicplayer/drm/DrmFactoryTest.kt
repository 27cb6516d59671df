/*
 * Checks that DrmFactory builds a Widevine DRM configuration from a VideoPlayback and that, when a
 * key request is refused, the callback fetches a new licence token from the Play API and retries.
 * A MockWebServer dispatcher answers the issue path with a licence pointing back at this server
 * and refuses every other path with 403, so the retry fails too. The test reads the session
 * manager's private callback by reflection, runs one key request, then checks the recorded
 * requests in arrival order.
 */
package se.tv4.nordicplayer.drm

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.service.VideoServiceImpl
import se.tv4.nordicplayer.video.CastlabsLicense
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlayback

@RunWith(RobolectricTestRunner::class)
class DrmFactoryTest {
    // The Play API issues licences; the licence server stand-in refuses every key request.
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Matching on the encoded path ignores any query string; /licence falls to the else
            // branch, so every key request, first or retried, gets 403.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/drm/asset1/issue" -> MockResponse().setBody(
                    """{"license":{"castlabsServer":"${url("/licence")}","castlabsToken":"fresh"}}""",
                )
                else -> MockResponse().setResponseCode(403).setBody("refused")
            }
        }
        // url() inside dispatch runs only when a request arrives, after start has bound the port.
        start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun refusedKeyRequestFetchesANewLicenceAndStaysRefused() {
        val playerConfig = PlayerConfig(
            appName = "test",
            appVersion = "1.0",
            playbackApiConfig = PlaybackApiConfig(server.url("/").toString(), "tv4play", "model", "dash", "widevine"),
        )
        val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv")
        val auth = object : ClientAuthentication {
            override val currentAccessToken = "token"
            override val refreshToken = ""
            override suspend fun updateAccessToken() = "token"
        }
        // A real VideoServiceImpl aimed at the server, so the licence refresh goes over HTTP to
        // /drm/asset1/issue with the bearer token.
        val factory = DrmFactory(
            PlayerInit(playerConfig, clientConfig, auth, { "" }, { false }),
            DefaultHttpDataSource.Factory(),
            VideoServiceImpl(playerConfig, clientConfig, PlaybackApiDevice.ANDROID, CoroutineScope(Dispatchers.IO)),
            UserSessionHandler("token") { "token" },
        )
        // The castlabs licence points at this server's /licence with token first; sessionId is
        // null.
        val playback = VideoPlayback(
            sessionId = null,
            video = Video("asset1", "Match", null, 10.0),
            streamType = StreamProtocolType.DASH,
            manifestUrl = "https://cdn.test/manifest.mpd",
            castlabsLicense = CastlabsLicense(server.url("/licence").toString(), "first"),
            adBreaks = emptyList(),
            endCreditsPosition = null,
        )
        // startVideo is expected to attach a Widevine DRM configuration carrying the licence token
        // as the x-dt-auth-token request header.
        val mediaItem = factory.startVideo(playback, PlaybackOptions(), MediaItem.fromUri(playback.manifestUrl), false)
        val drm = mediaItem.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals("first", drm.licenseRequestHeaders["x-dt-auth-token"])

        // The cast requires get to return a DefaultDrmSessionManager; its callback field is
        // private, so reflection reads it.
        val manager = factory.get(mediaItem) as DefaultDrmSessionManager
        val callback = DefaultDrmSessionManager::class.java.getDeclaredField("callback")
            .apply { isAccessible = true }.get(manager) as MediaDrmCallback
        try {
            // Runs the key request on the test thread; the refused retry has to surface as
            // MediaDrmCallbackException caused by NoLicenseForRefreshedUserDrmException, and a
            // normal return reaches fail.
            callback.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest(byteArrayOf(1, 2), ""))
            fail("the licence server refuses")
        } catch (e: MediaDrmCallbackException) {
            assertTrue(e.cause is NoLicenseForRefreshedUserDrmException)
        }

        // Arrival order shows the flow: the licence call with token first, then the issue call
        // with the bearer token, then the retry with token fresh.
        val first = server.takeRequest()
        assertEquals("/licence" to "first", first.path to first.getHeader("x-dt-auth-token"))
        val issue = server.takeRequest()
        assertEquals("/drm/asset1/issue", issue.requestUrl!!.encodedPath)
        assertEquals("Bearer token", issue.getHeader("authorization"))
        val retry = server.takeRequest()
        assertEquals("/licence" to "fresh", retry.path to retry.getHeader("x-dt-auth-token"))
    }
}
