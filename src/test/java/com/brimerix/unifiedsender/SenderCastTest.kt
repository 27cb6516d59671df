/*
 * Tests that a Sender joins a cast session, loads media, controls playback and turns receiver
 * messages into events, using Robolectric and the Cast framework. Each test runs startSender,
 * which puts the options provider in the manifest metadata, builds a Sender and lets the framework
 * start a session. The test then sends receiver messages into the current CastSession and checks
 * three things: the messages sent back, the state of the remote media client, and the recorded
 * events. Sender events go into senderEvents as strings and session events into sessionEvents as
 * objects. JUnit 4 makes a new test instance for each test method, so both lists start empty in
 * every test.
 */
package com.brimerix.unifiedsender

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brimerix.unifiedsender.cast.OptionsProvider
import com.brimerix.unifiedsender.constants.ConnectionStates
import com.brimerix.unifiedsender.constants.PlaybackStates
import com.brimerix.unifiedsender.dto.ClientInformation
import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.dto.Credentials
import com.brimerix.unifiedsender.dto.request.Load
import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.sender.ConnectionStateChanged
import com.brimerix.unifiedsender.event.sender.SessionEnded
import com.brimerix.unifiedsender.event.sender.SessionStarted
import com.brimerix.unifiedsender.event.session.AdvertisementBreakStarted
import com.brimerix.unifiedsender.event.session.ContentChanged
import com.brimerix.unifiedsender.event.session.Error
import com.brimerix.unifiedsender.event.session.NextCountdownStarted
import com.brimerix.unifiedsender.event.session.PlaybackStateChanged
import com.brimerix.unifiedsender.event.session.StreamRestrictionsUpdated
import com.brimerix.unifiedsender.event.session.TimeUpdate
import com.brimerix.unifiedsender.session.ISessionListener
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SenderCastTest {
    /**
     * The same application context is given to the package manager shadow and to
     * CastContext.getSharedInstance, so the framework reads the metadata that startSender writes.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Receiver events come in on this namespace and Session.Connect and replies go out on it; the
     * tests read sent messages and send in new ones here.
     */
    private val unified = "urn:x-cast:unified.messaging"
    /**
     * This is passed to Options as the app's own namespace. The second test sends the same
     * nextCountdownStarted message here and on the unified namespace, and the two sends give one
     * event between them.
     */
    private val appNamespace = "urn:x-cast:se.tv4.test"
    private val senderEvents = mutableListOf<String>()
    /**
     * Only the recorder fills this list, and it is attached only once a session has started, so
     * nothing sent before "started" can appear here.
     */
    private val sessionEvents = mutableListOf<Event>()

    /**
     * Adds all seven session callbacks to sessionEvents in the order they arrive, so the tests can
     * use last() and single() and filter by type.
     */
    private val recorder = object : ISessionListener {
        override fun onPlaybackStateChanged(event: PlaybackStateChanged) { sessionEvents += event }
        override fun onError(event: Error) { sessionEvents += event }
        override fun onAdvertisementBreakStarted(event: AdvertisementBreakStarted) { sessionEvents += event }
        override fun onNextCountdownStarted(event: NextCountdownStarted) { sessionEvents += event }
        override fun onContentChanged(event: ContentChanged) { sessionEvents += event }
        override fun onStreamRestrictionsUpdated(event: StreamRestrictionsUpdated) { sessionEvents += event }
        override fun onTimeUpdate(event: TimeUpdate) { sessionEvents += event }
    }

    /**
     * The order of steps matters. The metadata must be set before the Sender is built, because the
     * last test shows the constructor throws without it. The listener must be added before the
     * session starts, or the Connecting, Connected and "started" entries are lost.
     */
    private fun startSender(): Sender {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME", OptionsProvider::class.java.name)
        }
        // The second ClientInformation value shows up as playerVersion "2.0" in the
        // Session.Connect message checked below.
        val sender = Sender(Options(context, "RECEIVER", appNamespace, ClientInformation("1.0", "2.0")))
        sender.addListener(object : SenderListener() {
            override fun onConnectionStateChanged(event: ConnectionStateChanged) {
                senderEvents += event.connectionState.toString()
            }

            override fun onSessionStarted(event: SessionStarted) {
                senderEvents += "started"
                // Session events are recorded only from here on, through the session this event
                // carries.
                event.session.addListener(recorder)
            }

            override fun onSessionEnded(event: SessionEnded) {
                senderEvents += "ended"
            }
        })
        sender.enteringForeground()
        // The user picks the receiver in the cast dialog: the framework starts the session.
        CastContext.getSharedInstance(context).sessionManager.startSession(Intent())
        return sender
    }

    /**
     * This is read again on every use, and the !! fails if the framework has no current session.
     * Tests that need the remote media client after a disconnect keep it from an earlier read.
     */
    private val castSession: CastSession
        get() = CastContext.getSharedInstance(context).sessionManager.currentCastSession!!

    /**
     * currentTime is in seconds and reaches the load request as 30_000 ms. The token travels in
     * customData under "credentials.jwt", as the first test checks.
     */
    private fun load(sender: Sender) {
        sender.session!!.cast(Load(Content("free", "asset-1", "video", "se", "live"), credentials = Credentials(token = "jwt-1"), currentTime = 30.0))
    }

    @Test
    fun senderJoinsASessionLoadsMediaControlsItAndHandlesReceiverStatus() {
        val sender = startSender()

        assertEquals(listOf("ConnectionStates.Connecting", "ConnectionStates.Connected", "started"), senderEvents)
        // single() also checks that Session.Connect is the only message sent on the unified
        // namespace so far.
        val connect = JSONObject(castSession.getSentMessages(unified).single())
        assertEquals("Session.Connect", connect.getString("type"))
        assertEquals("SenderTypes.Android", connect.getJSONObject("sender").getString("type"))
        assertEquals("2.0", connect.getJSONObject("sender").getJSONObject("client").getString("playerVersion"))

        load(sender)
        val client = castSession.remoteMediaClient
        val request = client.loadRequest
        assertEquals("asset-1", request.mediaInfo.contentId)
        // Worked example: 30.0 s × 1000 = 30_000 ms.
        assertEquals(30_000L, request.currentTime)
        assertEquals("asset-1", request.customData.getJSONObject("content").getString("contentId"))
        assertEquals("jwt-1", request.customData.getJSONObject("credentials").getString("jwt"))
        // Loading ends with a Playing state event, without any message from the receiver.
        assertEquals(PlaybackStates.Playing, (sessionEvents.last() as PlaybackStateChanged).playbackState)

        val session = sender.session!!
        session.pause()
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, client.playerState)
        session.play()
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.playerState)
        // Seek takes seconds and the client position is in milliseconds: 12.5 s becomes 12_500 ms.
        session.seek(12.5)
        assertEquals(12_500L, client.approximateStreamPosition)

        // A Paused state reported by the receiver becomes the newest PlaybackStateChanged event.
        castSession.receiveMessage(unified, """{"type":"Event.PlaybackStateChanged","data":{"state":"PlaybackStates.Paused"}}""")
        assertEquals(PlaybackStates.Paused, (sessionEvents.last() as PlaybackStateChanged).playbackState)

        sender.disconnect(true)
        // On disconnect, "ended" comes before the Disconnecting and Disconnected state changes.
        assertEquals(listOf("ended", "ConnectionStates.Disconnecting", "ConnectionStates.Disconnected"), senderEvents.takeLast(3))
        assertEquals(ConnectionStates.Disconnected, sender.getConnectionState())
        assertNull(sender.session)
        // client is the reference taken before the disconnect, and after it the player is idle.
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, client.playerState)
    }

    @Test
    fun receiverMessagesMapToSessionEventsAndReplies() {
        startSender()
        val send = { namespace: String, message: String -> castSession.receiveMessage(namespace, message) }

        send(unified, "not json")
        send(unified, """{"type":"Event.ReceiverError","data":{"error":{"code":"E1","message":"Boom","fatal":false}}}""")
        send(unified, """{"type":"Event.AdvertisementBreakStarted","data":{"id":"b1"}}""")
        send(unified, """{"message_type":"player_event","event_type":"nextCountdownStarted"}""")
        send(appNamespace, """{"message_type":"player_event","event_type":"nextCountdownStarted"}""")
        send(unified, """{"type":"Event.ContentChanged","data":{"accessControl":"free","contentId":"a2","contentType":"video"}}""")
        send(unified, """{"type":"Event.ContentChanged","data":{"accessControl":"free","contentId":"a2","contentType":"video",
            "watchMode":"live","metadata":{"title":"Match","images":[{"url":"https://img.test/1.jpg","width":"640"}]}}}""")

        // Content without a watch mode is no content; the playback state events that content changes bring are left out.
        val events = sessionEvents.filter { it !is PlaybackStateChanged }
        // Four events come from seven sends. "not json" gives none, the first ContentChanged gives
        // none, and the two nextCountdownStarted sends give one together.
        assertEquals(4, events.size)
        val error = events[0] as Error
        assertEquals(listOf("E1", "Boom", false), listOf(error.code, error.message, error.fatal))
        assertEquals("b1", (events[1] as AdvertisementBreakStarted).id)
        assertTrue(events[2] is NextCountdownStarted)
        val content = (events[3] as ContentChanged).content!!
        // The message has no service country, yet "se" is expected, so the mapping fills that
        // field in. The image width arrives as the string "640" and maps to the number 640.
        assertEquals(listOf("a2", "se", "Match", 640), listOf(content.contentId, content.serviceCountry, content.metadata!!.title, content.metadata!!.images!![0].width))

        // A Command.Connect from the receiver gets a reply on the unified namespace, and the reply
        // carries the senderId it was given as sender.id.
        send(unified, """{"type":"Command.Connect","senderId":"s-9"}""")
        val reply = JSONObject(castSession.getSentMessages(unified).last())
        assertEquals("s-9", reply.getJSONObject("sender").getString("id"))
    }

    @Test
    fun streamRestrictionsBlockPauseAndSeekAndProgressIsReportedInSeconds() {
        val sender = startSender()
        load(sender)
        val client = castSession.remoteMediaClient
        // Clearing the list removes the events from loading, so single() sees only the TimeUpdate.
        sessionEvents.clear()

        castSession.receiveMessage(unified, """{"type":"Event.SessionStateUpdated","data":{"playbackSessionState":{"currentTime":12.5,"duration":60}}}""")
        val time = sessionEvents.single() as TimeUpdate
        // Both values stay in seconds, and the whole-number duration 60 becomes 60.0.
        assertEquals(listOf(12.5, 60.0), listOf(time.currentTime, time.duration))

        castSession.receiveMessage(unified, """{"type":"Event.StreamChanged","data":{"streamRestrictions":{"pause":true,"seek":true}}}""")
        assertTrue(sessionEvents.last() is StreamRestrictionsUpdated)
        sender.session!!.pause()
        sender.session!!.seek(5.0)
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.playerState)
        // The position is still the 30_000 ms set by load, so the seek to 5.0 s was not passed on.
        assertEquals(30_000L, client.approximateStreamPosition)
    }

    @Test
    fun liveProgressMovesTheSeekableRangeAndGivesTheEpochTime() {
        val sender = startSender()
        load(sender)
        fun progressAt(streamType: String, currentTime: Double): TimeUpdate {
            castSession.receiveMessage(unified, """{"type":"Event.StreamChanged","data":{"streamType":"$streamType",
                "seekableRange":{"start":0,"end":100},"epochInformation":{"start":1000,"end":1100}}}""")
            castSession.remoteMediaClient.requestStatus()
            castSession.receiveMessage(unified, """{"type":"Event.SessionStateUpdated","data":{"playbackSessionState":{"currentTime":$currentTime,"duration":0}}}""")
            return sessionEvents.last() as TimeUpdate
        }

        // A CatchUp stream gives no epoch time.
        assertNull(progressAt("StreamTypes.CatchUp", 10.0).currentTimeEpoch)
        // 10 s played since: the range and the epoch move by 10 s, and the position is 90 s behind the live edge.
        assertEquals(1020.0, progressAt("StreamTypes.Live", 20.0).currentTimeEpoch!!, 0.001)
    }

    @Test
    fun senderIsNotSupportedWithoutCastOptionsInTheManifest() {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = null
        val options = Options(context, "RECEIVER")
        assertFalse(Sender.isSupported(options))
        try {
            Sender(options)
            throw AssertionError("Sender was made without cast support")
        } catch (e: UnsupportedOperationException) {
            // expected
        }
    }
}
