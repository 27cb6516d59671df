/*
 * Checks TrickPlayProvider, which fetches a WebVTT thumbnail track and picks the cue for a
 * playback time. It loads that cue's sprite image, through an image proxy when one is given, and
 * returns the cue's region of the sprite, while available reports whether the track could be used.
 * A MockWebServer serves the track and then the image in queue order. A helper drives the main
 * looper so that both the coroutine and the image load can finish.
 */
package se.tv4.nordicplayer.trickplay

import android.os.Looper
import android.util.Base64
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.fotbollskanalen.player.PlayerConfigurationProvider
import se.tv4.nordicplayer.video.Thumbnails
import se.tv4.nordicplayer.video.ThumbnailsType

@RunWith(RobolectricTestRunner::class)
class TrickPlayProviderTest {
    private val server = MockWebServer().apply { start() }
    /**
     * Under Robolectric, Dispatchers.Main runs on the main looper, which only advances when the
     * test idles it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun tearDown() = server.shutdown()

    /**
     * The 160 by 90 thumbnail size matches the regions in VTT.
     */
    private fun provider(imageProxyUrl: String? = null) = TrickPlayProvider(
        Thumbnails(ThumbnailsType.MOBILE, 160, 90, server.url("/thumbs/track.vtt").toString()),
        OkHttpClient(),
        imageProxyUrl,
        RuntimeEnvironment.getApplication(),
        scope,
    )

    // Glide answers on the main looper, so the test idles it until the image is there.
    private fun getImage(provider: TrickPlayProvider, timeMs: Long): ImageRegion? {
        // The loop ends when the coroutine completes or after 10 seconds, whichever comes first.
        val result = scope.async { provider.getImage(timeMs) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    @Test
    fun spriteCueNearestTheTimeGivesItsRegionThroughTheImageProxy() {
        server.enqueue(MockResponse().setBody(VTT))
        // The second queued response is the sprite image, decoded from the PNG constant.
        server.enqueue(MockResponse().setBody(Buffer().write(Base64.decode(PNG, Base64.DEFAULT))))
        // the proxy as the app sets it (PlayerConfigurationProvider.imageProxyUrl), on the local server
        val provider = provider(PlayerConfigurationProvider.imageProxyUrl.replace("127.0.0.1:8080", "${server.hostName}:${server.port}"))

        // 11_000 ms falls in the third cue (10 s to 15 s), so the expected region is sprite-2.png
        // at x 160, y 0, sized 160 by 90.
        val region = getImage(provider, 11_000)!!

        assertEquals("/thumbs/track.vtt", server.takeRequest().path)
        // The sprite name is resolved against the track URL, and the resulting absolute URL is
        // URL-encoded into the proxy's source parameter.
        assertEquals("/?source=" + URLEncoder.encode(server.url("/thumbs/sprite-2.png").toString(), "UTF-8"), server.takeRequest().path)
        assertEquals(listOf(160, 0, 160, 90), listOf(region.regionX, region.regionY, region.regionWidth, region.regionHeight))
        assertEquals(true, provider.available.value)
    }

    @Test
    fun missingTrackMeansNoTrickPlay() {
        // A 404 for the track; nothing else is queued.
        server.enqueue(MockResponse().setResponseCode(404))
        val provider = provider()

        assertNull(getImage(provider, 0))
        assertEquals(false, provider.available.value)
    }

    private companion object {
        /**
         * trimIndent drops the trailing line break, so one is appended to end the last cue.
         */
        val VTT = """
            WEBVTT

            00:00:00.000 --> 00:00:05.000
            sprite-1.png#xywh=0,0,160,90

            00:00:05.000 --> 00:00:10.000
            sprite-1.png#xywh=160,0,160,90

            00:00:10.000 --> 00:00:15.000
            sprite-2.png#xywh=160,0,160,90
        """.trimIndent() + "\n"
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg=="
    }
}
