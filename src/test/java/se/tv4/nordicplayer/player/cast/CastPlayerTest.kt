/*
 * Exercises CastPlayer and CastProviderImpl against the cast framework in this test environment,
 * whose session records sent messages and accepts injected received ones. Helpers build the
 * provider in the order the app uses, start a session through the shared CastContext, and create
 * and start a CastPlayer. receive then injects a receiver JSON message on the cc3 namespace and
 * runs the main looper so the player's flows update before assertions. Tests cover controls
 * reaching the receiver, receiver reports updating state, handover between local and cast players
 * with the position carried across, live edge tracking, capabilities and ad markers, reloads,
 * subtitle tracks, and a provider with no cast context. castProvider must run before startSession,
 * and a session must exist before castSession is read.
 */
package se.tv4.nordicplayer.player.cast

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.cc3.cast.CastOptionsProvider
import se.tv4.cc3.dto.Device
import se.tv4.cc3.session.Session
import se.tv4.fotbollskanalen.R
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlaybackApiDevice
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.LocalPlayerImpl
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.service.VideoServiceImpl
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.ui.cast.getPlayerWithCasting
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlayback

@RunWith(RobolectricTestRunner::class)
class CastPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val namespace = Session.CC3_MESSAGE_NAMESPACE
    /**
     * createUnsafe skips the main-thread checks; the owner's lifecycle getter throws if anything
     * ever asks for it, and the registry starts RESUMED so lifecycle-bound work in the player
     * runs.
     */
    private val lifecycle = LifecycleRegistry.createUnsafe(object : LifecycleOwner {
        override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
    }).apply { currentState = Lifecycle.State.RESUMED }
    /**
     * Nothing in these tests serves this loopback address, so no test here depends on play API
     * answers.
     */
    private val playerConfig = PlayerConfig(
        appName = "test",
        appVersion = "1.0",
        playbackApiConfig = PlaybackApiConfig("http://127.0.0.1:9/", "tv4play", "model", "dash,hls", "widevine"),
    )
    /**
     * userAdvertisingId reappears as ifa in the load request's custom data.
     */
    private val clientConfig = ClientConfig("1.0", DeviceType.MOBILE, 1080, 1920, "sv", userAdvertisingId = "ifa-1")
    /**
     * currentAccessToken is asserted as sessionToken in the load; updateAccessToken returns a
     * different value, so a refreshed token could be told apart.
     */
    private val auth = object : ClientAuthentication {
        override val currentAccessToken = "token-1"
        @Deprecated("Only needed for Casting, will be removed")
        override val refreshToken = "refresh-1"
        override suspend fun updateAccessToken() = "token-2"
    }

    /**
     * The !! throws when no session is current, so read this only after startSession.
     */
    private val castSession: CastSession
        get() = CastContext.getSharedInstance(context).sessionManager.currentCastSession!!

    /**
     * Runs every main-looper task that is already due, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The provider as the app has it: the receiver id is set at the app's start, the options provider is in the manifest. */
    private fun castProvider(): CastProviderImpl {
        // The framework router of this test's application (the media router library outlives a test's sandbox)
        context.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        // Set before the provider is constructed, in the order the doc comment above describes for
        // app start.
        CastOptionsProvider.chromecastWebReceiverId = context.getString(R.string.cast_receiver_id)
        return CastProviderImpl(context)
    }

    /** The user picks the receiver in the cast dialog: the framework starts the session. */
    private fun startSession() {
        // idle lets the session-start callbacks reach the provider before the caller goes on.
        CastContext.getSharedInstance(context).sessionManager.startSession(Intent())
        idle()
    }

    /**
     * The two lambdas are fixed: one returns consent-1 and the other false.
     */
    private fun castPlayer(provider: CastProviderImpl) = CastPlayer(
        provider, playerConfig, clientConfig, auth, { "consent-1" }, { false }, lifecycle,
        VideoServiceImpl(playerConfig, clientConfig, PlaybackApiDevice.ANDROID, CoroutineScope(Dispatchers.IO)),
        PlaybackOptions(),
    )

    /**
     * The duration 5400.0 matches the duration 5400 that later progress messages report.
     */
    private fun videoPlayback(manifestUrl: String = "http://127.0.0.1:9/manifest.mpd", isLive: Boolean = false) = VideoPlayback(
        sessionId = "session-1",
        video = Video("asset-1", "Match", "Derby", 5400.0, isLive = isLive),
        streamType = StreamProtocolType.DASH,
        manifestUrl = manifestUrl,
        adBreaks = emptyList(),
        endCreditsPosition = null,
    )

    /** A CastPlayer that has started [playback] on a receiver of a session started on the stand-in. */
    private fun castingPlayer(playback: VideoPlayback = videoPlayback(), options: PlaybackOptions = PlaybackOptions()): CastPlayer {
        // The provider is created before the session and the player after it, so the session
        // exists when start sends the load; idle lets that load reach the remote client.
        val provider = castProvider()
        startSession()
        return castPlayer(provider).also {
            runBlocking { it.start(playback, options) }
            idle()
        }
    }

    private fun receive(message: String) {
        // Injects the message as if the receiver had sent it, then idles so the player's handlers
        // update its state.
        castSession.receiveMessage(namespace, message)
        idle()
    }

    @Test
    fun castPlayerControlsReachTheReceiverAndItsReportsUpdateThePlayer() = runBlocking {
        val provider = castProvider()
        startSession()
        // The provider reports CONNECTED as soon as the session has started.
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
        // After seek(12.seconds) the client's approximate position is 12 000 ms.
        assertEquals(12_000L, client.approximateStreamPosition)
        // 1.5 lies above the 0..1 range, and the session volume ends at 1.0; this assertion needs
        // no idle.
        player.setAudioVolume(1.5f)
        assertEquals(1.0, castSession.volume, 0.0)
        player.setAudioVolume(0.4f)
        idle()
        // The tolerance allows for the float 0.4 widening to a double that is not exactly 0.4.
        assertEquals(0.4, castSession.volume, 1e-6)
        assertEquals(0.4f, player.audioVolume.value)
        player.selectAudioLanguage(LanguageTrack("en", trackId = 2L))
        player.selectSubtitleLanguage(LanguageTrack("sv", trackId = 3L))
        // Each track change goes out as its own message on the namespace, carrying the trackId as
        // value.
        val sent = castSession.getSentMessages(namespace).takeLast(2).map { JSONObject(it) }
        assertEquals(listOf("changeAudioTrack" to 2L, "changeTextTrack" to 3L), sent.map { it.getString("type") to it.getLong("value") })

        // The receiver reports its status and sends on the cc3 namespace
        receive("""{"type":"progressData","position":42,"duration":600}""")
        // Receiver seconds become ContentTime: position 42 and duration 600.
        assertEquals(ContentTime(42.seconds), player.playbackPosition.value)
        assertEquals(ContentTime(600.seconds), player.contentDuration.value)
        // After this paused status, isPaused becomes true while playbackState is expected to be
        // UNINITIALISED rather than a paused state.
        client.setMediaStatus(MediaStatus(MediaStatus.PLAYER_STATE_PAUSED, null, null, null))
        idle()
        assertTrue(player.isPaused.value)
        assertEquals(PlaybackState.UNINITIALISED, player.playbackState.value)
        // adStarted sets videoAd and adEnded clears it again.
        receive("""{"type":"adStarted"}""")
        assertNotNull(player.videoAd.value)
        receive("""{"type":"adEnded"}""")
        assertNull(player.videoAd.value)
        // The receiver's own error code 7 is not kept; the error carries CODE_CAST.
        receive("""{"type":"receiverError","error":{"code":7,"message":"Not allowed"}}""")
        assertEquals(PlaybackException.CODE_CAST, player.error.value?.code)
    }

    @Test
    fun playerWithCastingFollowsTheCastSessionAndCarriesThePosition() = runBlocking {
        // A stream ExoPlayer plays here without codecs: one WebVTT track in a static DASH manifest
        val server = MockWebServer()
        // Any .mpd path gets a 60 s static manifest, and every other path, including subs.vtt,
        // gets one cue.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path!!.endsWith(".mpd")) {
                MockResponse().setBody(
                    """<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT60S" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011"><Period id="0" start="PT0S"><AdaptationSet id="0" contentType="text" mimeType="text/vtt" lang="sv"><Representation id="sub" bandwidth="1000"><BaseURL>subs.vtt</BaseURL></Representation></AdaptationSet></Period></MPD>""",
                )
            } else {
                MockResponse().setBody("WEBVTT\n\n00:00:01.000 --> 00:00:59.000\nHej\n")
            }
        }
        server.start()
        val provider = castProvider()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val videoService = VideoServiceImpl(playerConfig, clientConfig, PlaybackApiDevice.ANDROID, CoroutineScope(Dispatchers.IO))
        // The local player follows the real activity's lifecycle.
        val local = LocalPlayerImpl(context, playerConfig, clientConfig, auth, { false }, activity.lifecycle, videoService = videoService)
        var player: Player = local
        // getPlayerWithCasting runs again whenever connectionState changes, and the captured var
        // shows which player it picked.
        activity.setContent {
            val connectionState by provider.connectionState.collectAsState()
            player = getPlayerWithCasting(connectionState, local, provider, PlaybackOptions())
        }
        // Starts at 20 s; the later cast load is expected to carry a currentTime near 20.
        local.start(videoPlayback(server.url("/manifest.mpd").toString()), PlaybackOptions(startPosition = ContentTime(20.seconds)))
        // At most 50 rounds of a 50 ms sleep plus 100 ms of looper time, about 7.5 s, for the
        // local player to reach PLAYING.
        repeat(50) { if (local.playbackState.value != PlaybackState.PLAYING) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) } }
        assertEquals(PlaybackState.PLAYING, local.playbackState.value)
        assertTrue(player === local)

        // Starting a session is expected to switch the composed player to a CastPlayer that loads
        // the local player's video.
        startSession()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertTrue(player is CastPlayer)
        val load = castSession.remoteMediaClient.loadRequest
        assertEquals("asset-1", load.mediaInfo.contentId)
        // The 2 s tolerance allows for local playback having moved on from 20 s before the
        // handover.
        assertEquals(20.0, load.mediaInfo.customData.getDouble("currentTime"), 2.0)
        assertEquals("token-1", load.mediaInfo.customData.getString("sessionToken"))
        assertEquals("ifa-1", load.mediaInfo.customData.getString("ifa"))

        // The receiver reports 95 s just before the session ends, and that position becomes the
        // new local player's start position.
        receive("""{"type":"progressData","position":95,"duration":5400}""")
        CastContext.getSharedInstance(context).sessionManager.endCurrentSession(false)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // Ending the session is expected to produce a new LocalPlayer, not the original one.
        assertTrue(player is LocalPlayer && player !== local)
        assertEquals(ContentTime(95.seconds), player.video.value?.playbackOptions?.startPosition)
        server.shutdown()
    }

    @Test
    fun liveProgressMarksTheLiveEdgeWhichDecidesHowPlaybackResumes() {
        val player = castingPlayer(videoPlayback(isLive = true))
        val actions = mutableListOf<PlaybackAction>()
        // Collects on Main.immediate and is launched before the messages arrive, so no emitted
        // action is missed.
        CoroutineScope(Dispatchers.Main.immediate).launch { player.playbackAction.collect { actions += it } }
        // currentTime 590 in a 0..600 window is 10 s behind the end: playbackLiveOffsetMs is 10
        // 000, the player counts as at the live edge, and a resume would use LIVE.
        receive("""{"type":"liveProgressData","currentTime":590,"liveSeekableRange":{"start":0,"end":600,"isMovingWindow":true,"isLiveDone":false}}""")
        assertTrue(player.isLive.value)
        assertTrue(player.isAtLiveEdge.value)
        assertEquals(10_000L, player.playbackLiveOffsetMs.value)
        assertEquals(StreamSwitchType.LIVE, player.extractPlaybackState()?.playbackOptions?.usedStreamSwitchType)

        // At 100 s, 500 s behind the end, the player is off the edge and a resume uses ORIGIN from
        // 100 s.
        receive("""{"type":"liveProgressData","currentTime":100,"liveSeekableRange":{"start":0,"end":600,"isMovingWindow":true,"isLiveDone":false}}""")
        assertFalse(player.isAtLiveEdge.value)
        val resumed = player.extractPlaybackState()!!.playbackOptions
        assertEquals(StreamSwitchType.ORIGIN, resumed.usedStreamSwitchType)
        assertEquals(ContentTime(100.seconds), resumed.startPosition)

        // Seeking to LIVE emits SeekToLive with the window end of 600 s as 600 000 ms and marks
        // the video to start at the live edge.
        player.seek(SeekPoint.LIVE)
        idle()
        assertEquals(PlaybackAction.SeekToLive("asset-1", 600_000L, ""), actions.last())
        assertTrue(player.video.value!!.playbackOptions.startAtLiveEdge)
    }

    @Test
    fun receiverCapabilitiesAdsAndAdMarkersDecideSeekingPausingAndUpcomingBreaks() {
        val player = castingPlayer()
        // canPause and canSeek follow the receiver's capabilities message.
        receive("""{"type":"playbackCapabilities","value":{"pause":false,"seek":true,"skip_ads":false,"stream_switch":false}}""")
        assertFalse(player.canPause.value)
        assertTrue(player.canSeek.value)
        // A playing ad disables seeking even though the receiver allows it; adEnded restores the
        // receiver's value.
        receive("""{"type":"adStarted"}""")
        assertFalse(player.canSeek.value)
        receive("""{"type":"adEnded"}""")
        assertTrue(player.canSeek.value)
        // With seek false, seeking stays off even though no ad is playing.
        receive("""{"type":"playbackCapabilities","value":{"pause":true,"seek":false,"skip_ads":true,"stream_switch":false}}""")
        assertFalse(player.canSeek.value)

        // At position 60 s the break from 10 to 40 is already behind, so only the break at 300 s
        // is upcoming, with null as the marker's second value.
        receive("""{"type":"progressData","position":60,"duration":5400}""")
        receive("""{"type":"adMarkers","value":[{"start":10.0,"end":40.0},{"start":300.0,"end":330.0}]}""")
        assertEquals(listOf(AdBreakMarker(ContentTime(300.seconds), null)), player.upcomingAdBreaks.value)
    }

    @Test
    fun theAssetTheReceiverPlaysIsKeptUnlessAReloadIsForcedAndAJoinedSessionsVideoIsAdopted() {
        val player = castingPlayer()
        val client = castSession.remoteMediaClient
        val firstLoad = client.loadRequest
        // With the receiver reporting asset-1, starting the same playback again sends no new load
        // (the request object stays the same), while forceReloadStream sends one.
        receive("""{"type":"assetId","value":"asset-1"}""")
        runBlocking { player.start(videoPlayback(), PlaybackOptions()) }
        assertTrue(client.loadRequest === firstLoad)
        runBlocking { player.start(videoPlayback(), PlaybackOptions(forceReloadStream = true)) }
        assertTrue(client.loadRequest !== firstLoad)

        // A player made later on the same session learns the receiver's video from its metadata
        val joined = castPlayer(player.castProvider)
        receive("""{"type":"assetMetadata","value":{"id":"asset-2","title":"Studio","duration":600,"isLive":false}}""")
        assertEquals("asset-2", joined.video.value?.videoPlayback?.video?.assetId)
        receive("""{"type":"progressData","position":30,"duration":600}""")
        // After a progress message the joined player can extract a state, and its manifest URL is
        // expected to be empty.
        assertEquals("", joined.extractPlaybackState()?.videoPlayback?.manifestUrl)
    }

    @Test
    fun receiverTextTracksBecomeSubtitleLanguagesWithTheActiveOneSelected() {
        val player = castingPlayer()
        // The receiver's nb becomes the language code no, ids become trackIds, and the active
        // track becomes the selected subtitle.
        receive("""{"type":"TextTracks","textTracks":{"availableTextTracks":[{"id":3,"name":"Norsk","language":"nb"},{"id":4,"name":"Svenska","language":"sv"}],"activeTextTracks":[{"id":3,"name":"Norsk","language":"nb"}]}}""")
        val tracks = player.languageTracks.value!!
        assertEquals(listOf(LanguageTrack("no", 3L), LanguageTrack("sv", 4L)), tracks.subtitleLanguages)
        assertEquals(LanguageTrack("no", 3L), tracks.selectedSubtitleLanguage)
    }

    @Test
    fun withoutACastContextTheProviderOffersNoCasting() {
        // Replaces the application's manifest meta-data, where the options provider is declared,
        // so the provider is built without a cast context.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = Bundle()
        val provider = CastProviderImpl(context)
        assertTrue(provider.castDevices.value.isEmpty())
        assertNull(provider.currentSession)
        // Without a context both connect and disconnect return false.
        assertFalse(provider.connect(CastDevice(false, Device("dev-1", "Kök"))))
        assertFalse(provider.disconnect())
    }
}
