/*
 * Tests three player-library rules under Robolectric. loadVideoPlaybackWithAuthRetry runs against
 * a MockWebServer whose first answer is 401. DeviceId keeps the same identifier across two
 * instances. getSharedPreferencesGdprConsentString reads the IAB TCF keys from the default shared
 * preferences.
 */
package se.tv4.nordicplayer

import android.content.Context
import android.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.player.loadVideoPlaybackWithAuthRetry
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.service.VideoServiceImpl
import se.tv4.nordicplayer.util.DeviceId
import se.tv4.nordicplayer.util.getSharedPreferencesGdprConsentString

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun playApi401RefreshesTheTokenOnceAndRetries() = runBlocking {
        val server = MockWebServer().apply { start() }
        // MockWebServer serves queued replies in order: the first call gets 401 and the retry gets
        // the playback JSON.
        server.enqueue(MockResponse().setResponseCode(401).setBody("Unauthorized"))
        server.enqueue(MockResponse().setBody(
            """{"id":"a1","sessionId":"s1","items":[],"metadata":{"title":"Match","duration":60,"isLive":false,"type":"clip"},
               "playbackItem":{"manifestUrl":"${server.url("/a1.mpd")}","type":"dash","isStitched":false}}"""
        ))
        val videoService = VideoServiceImpl(
            PlayerConfig("test", "1.0", playbackApiConfig = PlaybackApiConfig(server.url("/").toString(), "tv4play", "model", "dash", "widevine")),
            ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv"),
            PlaybackApiDevice.ANDROID,
            CoroutineScope(Dispatchers.IO),
        )
        // The session starts with the token "old", and its refresh lambda yields "new".
        val handler = UserSessionHandler("old") { "new" }

        val playback = loadVideoPlaybackWithAuthRetry("a1", true, null, videoService, handler, null) { "" }

        assertEquals("Match", playback.video.title)
        // Requests come back in arrival order. The first one carries the old token and the retry
        // the refreshed one, and the count of two shows there is one retry, not a loop.
        assertEquals("Bearer old", server.takeRequest().getHeader("authorization"))
        assertEquals("Bearer new", server.takeRequest().getHeader("authorization"))
        assertEquals(2, server.requestCount)
        server.shutdown()
    }

    @Test
    fun deviceIdWithoutAppSetIdIsAStoredUuidThatSurvivesARestart() {
        // A second DeviceId on the same context must return the same value, so the id comes from
        // storage and is not made anew.
        val first = DeviceId(context).id.value
        assertNotNull(first)
        assertEquals(first, DeviceId(context).id.value)
    }

    @Test
    fun gdprConsentStringIsGivenOnlyWhereGdprApplies() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // commit() writes synchronously, so the read right after sees it. A TC string is present
        // here, yet gdprApplies 0 must still give null.
        prefs.edit().putString("IABTCF_TCString", "CQ-tc").putInt("IABTCF_gdprApplies", 0).commit()
        assertNull(context.getSharedPreferencesGdprConsentString())
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit()
        assertEquals("CQ-tc", context.getSharedPreferencesGdprConsentString())
    }
}
