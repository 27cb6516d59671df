/*
 * Robolectric test of the cast sender. startSender builds a Sender, registers a listener and lets
 * the cast framework start a session, and from then on the recorder receives every session event.
 * Connection, device and session-start events land in senderEvents as strings, and session
 * callbacks land in received, so assertions read the last entry. Outgoing traffic is checked
 * through the messages sent on the CC3 namespace and the remote media client's load request.
 * Incoming receiver messages are injected with receiveMessage. castSession is usable only after
 * startSender, since it requires a current session.
 */
package se.tv4.cc3

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.cc3.cast.CastOptionsProvider
import se.tv4.cc3.constants.ConnectionStates
import se.tv4.cc3.dto.cc3.AdMarker
import se.tv4.cc3.dto.cc3.LiveVideoProgress
import se.tv4.cc3.dto.cc3.MediaCastOptions
import se.tv4.cc3.dto.cc3.MediaTrack
import se.tv4.cc3.dto.cc3.PlaybackCapabilities
import se.tv4.cc3.dto.cc3.PlaybackState
import se.tv4.cc3.dto.cc3.VideoProgress
import se.tv4.cc3.event.sender.ConnectionStateChanged
import se.tv4.cc3.event.sender.DevicesChanged
import se.tv4.cc3.event.sender.SessionStarted
import se.tv4.cc3.session.ISessionListener
import se.tv4.cc3.session.Session
import se.tv4.cc3.session.SessionSeek
import se.tv4.nordicplayer.player.cast.CastProvider
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.Video

@RunWith(RobolectricTestRunner::class)
class SenderCastTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every message the tests check or inject uses this namespace, and sentTypes filters on it.
     */
    private val namespace = Session.CC3_MESSAGE_NAMESPACE
    /**
     * Strings from the sender listener, in arrival order. The list is fresh for each test, because
     * JUnit builds a new instance per test method.
     */
    private val senderEvents = mutableListOf<String>()
    /**
     * Everything the recorder receives, in order. Tests compare received.last() with the expected
     * event.
     */
    private val received = mutableListOf<Any>()

    // The player's cast provider: the sender reads only the casted video from it (for its logs).
    private val castProvider = Proxy.newProxyInstance(CastProvider::class.java.classLoader, arrayOf(CastProvider::class.java)) { _, method, _ ->
        if (method.name == "getCastedVideo") MutableStateFlow<Video?>(null) else null
    } as CastProvider

    /**
     * Forwards each of the seven session callbacks unchanged into received, so one list shows the
     * order in which the session reported state, progress, errors, tracks, ad markers and
     * capabilities.
     */
    private val recorder = object : ISessionListener {
        override fun onPlaybackStateChanged(event: PlaybackState) { received.add(event) }
        override fun onProgressUpdated(event: VideoProgress) { received.add(event) }
        override fun onLiveProgressUpdated(event: LiveVideoProgress) { received.add(event) }
        override fun onCastError(castError: CastError) { received.add(castError) }
        override fun onSubtitlesUpdated(event: List<MediaTrack>) { received.add(event) }
        override fun onAdMarkersChanged(event: List<AdMarker>) { received.add(event) }
        override fun onPlaybackCapabilitiesChanged(event: PlaybackCapabilities) { received.add(event) }
    }

    /**
     * Looked up from the shared CastContext on each access. The !! throws while no session is
     * current, so this is read only after startSender.
     */
    private val castSession: CastSession
        get() = CastContext.getSharedInstance(context).sessionManager.currentCastSession!!

    /**
     * Builds and wires a sender in the order the tests need. The listener is added before
     * enteringForeground and startSession, so the Connecting and Connected states and the single
     * started event are all recorded. The recorder is attached as soon as the session is
     * announced, before any cast or message.
     */
    private fun startSender(): Sender {
        // Set first, before the Sender is constructed or a session is started.
        CastOptionsProvider.chromecastWebReceiverId = "RECEIVER"
        val sender = Sender(Options(context), castProvider)
        sender.addListener(object : ISenderListener {
            override fun onConnectionStateChanged(event: ConnectionStateChanged) {
                // Stored through toString, which gives strings such as ConnectionStates.Connected
                // that the first test matches.
                senderEvents += event.connectionState.toString()
            }

            override fun onDevicesChanged(event: DevicesChanged) {
                // Device names are joined with the default comma-and-space separator, so two
                // devices give a string such as Kök, Vardagsrum.
                senderEvents += event.devices.joinToString { it.name }
            }

            override fun onSessionStarted(event: SessionStarted) {
                senderEvents += "started"
                event.session.addListener(recorder)
            }
        })
        // Runs before the framework starts the session below. The first test expects the state to
        // be Connected by the time startSender returns.
        sender.enteringForeground()
        // The user picks the receiver in the cast dialog: the framework starts the session.
        CastContext.getSharedInstance(context).sessionManager.startSession(Intent())
        return sender
    }

    /**
     * Fixed cast options whose values the tests trace into the load request. startTimeMs 30_000
     * becomes currentTime 30.0 and initialAdImmunityMs 5_000 becomes remainingAdImmunity 5.0, both
     * in seconds. Only the subtitle language varies between calls.
     */
    private fun options(subtitles: String?) = MediaCastOptions(
        assetId = "asset-1", audioLanguage = "sv", subtitleLanguage = subtitles, imageUrl = "http://127.0.0.1/image.jpg",
        startTimeMs = 30_000L, durationMs = 600_000L, shouldAutoPlay = true, title = "Match", subtitle = "", description = "",
        accessToken = "token-1", refreshToken = "refresh-1", gdprConsentString = "consent-1", initialAdImmunityMs = 5_000L,
        userAdvertisingId = "ifa-1", isLive = false, adBreaks = emptyList(), skippableMarkers = emptyList(),
    )

    /**
     * Reads the type field of each message sent on the CC3 namespace, in sending order, so tests
     * can check which kinds of message a cast produced.
     */
    private fun sentTypes() = castSession.getSentMessages(namespace).map { JSONObject(it).optString("type") }

    @Test
    fun senderJoinsASessionCastsWithTv4DataControlsPlaybackAndHandlesReceiverMessages() {
        // Startup checks: the last two events must be Connected then started, started must occur
        // exactly once, and Connecting must come before Connected.
        val sender = startSender()
        assertEquals(ConnectionStates.Connected, sender.getConnectionState())
        assertEquals(listOf("ConnectionStates.Connected", "started"), senderEvents.takeLast(2))
        assertEquals(1, senderEvents.count { it == "started" })
        assertTrue(senderEvents.indexOf("ConnectionStates.Connecting") < senderEvents.indexOf("ConnectionStates.Connected"))

        val session = sender.session!!
        // Casting with Swedish subtitles. cast returns true, the side messages carry the asset,
        // token and consent, and the load request's customData holds the converted fields. ifaType
        // is expected to be gaid even though the options carry only the id.
        assertTrue(session.cast(options(subtitles = "sv")))
        assertTrue(sentTypes().containsAll(listOf("assetId", "authorizationToken", "gdprConsentString")))
        val mediaInfo = castSession.remoteMediaClient.loadRequest.mediaInfo
        assertEquals("asset-1", mediaInfo.contentId)
        val customData = mediaInfo.customData
        assertEquals("asset-1", customData.getString("assetId"))
        assertEquals(30.0, customData.getDouble("currentTime"), 0.0)
        assertEquals("token-1", customData.getString("sessionToken"))
        assertEquals("sv", customData.getString("preferredTextTrackLanguage"))
        assertTrue(customData.getBoolean("enableTextTrack"))
        assertEquals(5.0, customData.getDouble("remainingAdImmunity"), 0.0)
        assertEquals("ifa-1", customData.getString("ifa"))
        assertEquals("gaid", customData.getString("ifaType"))
        // Because shouldAutoPlay is true, the last state reported after cast is expected to be
        // PLAYING.
        assertEquals(PlaybackState.PLAYING, received.last())

        // Captured while the session exists, so its player state can still be read after
        // disconnect.
        val client = castSession.remoteMediaClient
        session.pause()
        assertEquals(PlaybackState.PAUSED, received.last())
        session.play()
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.playerState)
        // seek suspends, so it runs inside runBlocking. The client is then expected at 12_000 ms.
        runBlocking { session.seek(SessionSeek.Position(12_000L)) }
        assertEquals(12_000L, client.approximateStreamPosition)
        session.setSubtitleSize(SubtitleSize.Large)
        // The last message after setSubtitleSize carries the size in lower case.
        assertEquals("large", JSONObject(castSession.getSentMessages(namespace).last()).getString("value"))

        // The test expects position 12.4 s to arrive as 12_000 ms, not 12_400, so the position is
        // cut to whole seconds. Duration 60 gives 60_000 ms.
        castSession.receiveMessage(namespace, """{"type":"progressData","position":12.4,"duration":60}""")
        assertEquals(VideoProgress(12_000L, 60_000L), received.last())
        // A receiver error given as an object maps its code and message into CastError.
        castSession.receiveMessage(namespace, """{"type":"receiverError","error":{"code":7,"message":"Not allowed"}}""")
        assertEquals(CastError(7, castErrorReason = "Not allowed"), received.last())

        // After disconnect(true) the sender reports Disconnected and drops its session, and the
        // media client goes idle.
        sender.disconnect(true)
        assertEquals(ConnectionStates.Disconnected, sender.getConnectionState())
        assertNull(sender.session)
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, client.playerState)
    }

    @Test
    fun castWithoutSubtitlesOrTokenLeavesTextTrackOffAndSendsNoToken() {
        // A blank subtitle language and a null access token are both expected to count as absent.
        val session = startSender().session!!
        session.cast(options(subtitles = " ").copy(accessToken = null))

        val customData = castSession.remoteMediaClient.loadRequest.mediaInfo.customData
        // The blank language turns the text track off and leaves no preferred language key in
        // customData.
        assertTrue(!customData.getBoolean("enableTextTrack"))
        assertTrue(!customData.has("preferredTextTrackLanguage"))
        // No authorizationToken message is sent when there is no access token.
        assertTrue("authorizationToken" !in sentTypes())
    }

    @Test
    fun receiverMessagesMapToListenerEvents() {
        // Messages are injected straight into the session, and only what the recorder receives is
        // checked.
        startSender()
        // A moving-window live position. currentTime 90.4 becomes 90_000 ms and end 120 becomes
        // durationMs 120_000. The test expects offsetMs to be the gap between them: 120_000 -
        // 90_000 = 30_000.
        val live = """{"type":"liveProgressData","currentTime":90.4,"liveSeekableRange":{"start":0,"end":120,"isMovingWindow":true,"isLiveDone":false}}"""
        castSession.receiveMessage(namespace, live)
        val progress = received.last() as LiveVideoProgress
        assertEquals(90_000L, progress.currentTimeMs)
        assertEquals(120_000L, progress.durationMs)
        assertEquals(30_000L, progress.offsetMs)

        // Text tracks arrive as one list, and id 3 is read as the Long 3L.
        castSession.receiveMessage(namespace, """{"type":"TextTracks","textTracks":{"availableTextTracks":[{"id":3,"name":"Svenska","language":"sv"}]}}""")
        val track = (received.last() as List<*>).single() as MediaTrack
        assertEquals(listOf(3L, "Svenska", "sv"), listOf(track.id, track.name, track.language))

        // A marker without an end maps to a null end, so start 300.0 gives AdMarker(300.0, null).
        castSession.receiveMessage(namespace, """{"type":"adMarkers","value":[{"start":10.0,"end":40.0},{"start":300.0}]}""")
        assertEquals(listOf(AdMarker(10.0, 40.0), AdMarker(300.0, null)), received.last())

        // The snake-case capability keys map to the named boolean fields.
        castSession.receiveMessage(namespace, """{"type":"playbackCapabilities","value":{"pause":true,"seek":false,"skip_ads":false,"stream_switch":true}}""")
        assertEquals(PlaybackCapabilities(canPause = true, canSeek = false, canSkipAds = false, canStreamSwitch = true), received.last())

        // An error the receiver does not describe, a message of an unknown type and one that is no JSON
        castSession.receiveMessage(namespace, """{"type":"receiverError","error":"broken"}""")
        // An error given as a bare string instead of an object gives the default CastError.
        assertEquals(CastError(), received.last())
        // The list size before three unusable messages. None of them may reach the listener, so
        // the size must stay the same.
        val count = received.size
        castSession.receiveMessage(namespace, """{"type":"somethingNew"}""")
        castSession.receiveMessage(namespace, "not json")
        // A progress message with a non-numeric position is dropped rather than reported.
        castSession.receiveMessage(namespace, """{"type":"progressData","position":"soon"}""")
        assertEquals(count, received.size)
    }

    @Test
    fun castRoutesBecomeDevicesByNameAndConnectSelectsTheRoute() {
        // Routes are added only after the sender exists, so the device change arrives through its
        // listener.
        val sender = startSender()
        // Media routes as the cast framework publishes them: two receivers and a route that names no cast device
        fun route(id: String, name: String, deviceId: String?) = MediaRouteDescriptor.Builder(id, "route $name")
            .addControlFilter(IntentFilter().apply { addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) })
            .setExtras(deviceId?.let {
                // Only routes with a device id get cast-device extras. The null case leaves a
                // remote-playback route that names no device.
                Bundle().apply {
                    putString("com.google.android.gms.cast.CastDevice.id", it)
                    putString("com.google.android.gms.cast.CastDevice.friendlyName", name)
                }
            })
            .build()
        // A bare provider whose route controllers do nothing. It only publishes the descriptor
        // below.
        val provider = object : MediaRouteProvider(context) {
            override fun onCreateRouteController(routeId: String) = object : RouteController() {}
        }
        // The descriptor lists Vardagsrum, the device-less route, then Kök. This order differs
        // from the order the sender is expected to report.
        provider.descriptor = MediaRouteProviderDescriptor.Builder()
            .addRoute(route("r-b", "Vardagsrum", "dev-b"))
            .addRoute(route("r-x", "Högtalare", null))
            .addRoute(route("r-a", "Kök", "dev-a"))
            .build()
        // The framework router of this test's application (the media router library outlives a test's sandbox)
        context.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        MediaRouter.getInstance(context).addProvider(provider)
        // Runs the router's posted work, so the routes are published and the sender's device
        // listener fires before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        // The device-less route is dropped and the two devices come out as dev-a then dev-b,
        // reported by name as Kök, Vardagsrum.
        assertEquals(listOf("dev-a", "dev-b"), sender.devices.map { it.id })
        assertEquals("Kök, Vardagsrum", senderEvents.last())
        // devices[1] is dev-b. Connecting to it should select the route named route Vardagsrum.
        sender.connect(sender.devices[1])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("route Vardagsrum", MediaRouter.getInstance(context).selectedRoute.name)
    }
}
