package se.tv4.nordicplayer.player.cast

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.cc3.cast.CastOptionsProvider
import se.tv4.cc3.session.Session
import se.tv4.fotbollskanalen.R
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.service.VideoServiceImpl
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlayback

@RunWith(RobolectricTestRunner::class)
class CastPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val namespace = Session.CC3_MESSAGE_NAMESPACE
    private val lifecycle = LifecycleRegistry.createUnsafe(object : LifecycleOwner {
        override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
    }).apply { currentState = Lifecycle.State.RESUMED }
    private val playerConfig = PlayerConfig(
        appName = "test",
        appVersion = "1.0",
        playbackApiConfig = PlaybackApiConfig("http://127.0.0.1:9/", "tv4play", "model", "dash,hls", "widevine"),
    )
    private val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv", userAdvertisingId = "ifa-1")
    private val auth = object : ClientAuthentication {
        override val currentAccessToken = "token-1"
        @Deprecated("Only needed for Casting, will be removed")
        override val refreshToken = "refresh-1"
        override suspend fun updateAccessToken() = "token-2"
    }

    private val castSession: CastSession
        get() = CastContext.getSharedInstance(context).sessionManager.currentCastSession!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The provider as the app has it: the receiver id is set at the app's start, the options provider is in the manifest. */
    private fun castProvider(): CastProviderImpl {
        CastOptionsProvider.chromecastWebReceiverId = context.getString(R.string.cast_receiver_id)
        return CastProviderImpl(context)
    }

    /** The user picks the receiver in the cast dialog: the framework starts the session. */
    private fun startSession() {
        CastContext.getSharedInstance(context).sessionManager.startSession(Intent())
        idle()
    }

    private fun castPlayer(provider: CastProviderImpl) = CastPlayer(
        provider, playerConfig, clientConfig, auth, { "consent-1" }, { false }, lifecycle,
        VideoServiceImpl(playerConfig, clientConfig, PlaybackApiDevice.ANDROID, CoroutineScope(Dispatchers.IO)),
        PlaybackOptions(),
    )

    private fun videoPlayback(isLive: Boolean = false) = VideoPlayback(
        sessionId = "session-1",
        video = Video("asset-1", "Match", "Derby", 5400.0, isLive = isLive),
        streamType = StreamProtocolType.DASH,
        manifestUrl = "http://127.0.0.1:9/manifest.mpd",
        adBreaks = emptyList(),
        endCreditsPosition = null,
    )

    private fun receive(message: String) {
        castSession.receiveMessage(namespace, message)
        idle()
    }

    @Test
    fun castPlayerControlsReachTheReceiverAndItsReportsUpdateThePlayer() = runBlocking {
        val provider = castProvider()
        startSession()
        assertEquals(CastConnectionState.CONNECTED, provider.connectionState.value)
        val player = castPlayer(provider)
        player.start(videoPlayback(), PlaybackOptions(startPosition = ContentTime(30.seconds)))
        idle()
        val client = castSession.remoteMediaClient
        assertEquals("asset-1", client.loadRequest.mediaInfo.contentId)

        player.pause()
        idle()
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, client.playerState)
        assertTrue(player.isPaused.value)
        player.play()
        idle()
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.playerState)
        assertEquals(PlaybackState.PLAYING, player.playbackState.value)
        assertFalse(player.isPaused.value)
        player.seek(12.seconds)
        idle()
        assertEquals(12_000L, client.approximateStreamPosition)
        player.setAudioVolume(1.5f)
        assertEquals(1.0, castSession.volume, 0.0)
        player.setAudioVolume(0.4f)
        idle()
        assertEquals(0.4, castSession.volume, 1e-6)
        assertEquals(0.4f, player.audioVolume.value)
        player.selectAudioLanguage(LanguageTrack("en", trackId = 2L))
        player.selectSubtitleLanguage(LanguageTrack("sv", trackId = 3L))
        val sent = castSession.getSentMessages(namespace).takeLast(2).map { JSONObject(it) }
        assertEquals(listOf("changeAudioTrack" to 2L, "changeTextTrack" to 3L), sent.map { it.getString("type") to it.getLong("value") })

        // The receiver reports its status and sends on the cc3 namespace
        receive("""{"type":"progressData","position":42,"duration":600}""")
        assertEquals(ContentTime(42.seconds), player.playbackPosition.value)
        assertEquals(ContentTime(600.seconds), player.contentDuration.value)
        client.setMediaStatus(MediaStatus(MediaStatus.PLAYER_STATE_PAUSED, null, null, null))
        idle()
        assertTrue(player.isPaused.value)
        assertEquals(PlaybackState.UNINITIALISED, player.playbackState.value)
        receive("""{"type":"adStarted"}""")
        assertNotNull(player.videoAd.value)
        receive("""{"type":"adEnded"}""")
        assertNull(player.videoAd.value)
        receive("""{"type":"receiverError","error":{"code":7,"message":"Not allowed"}}""")
        assertEquals(PlaybackException.CODE_CAST, player.error.value?.code)
    }
}
