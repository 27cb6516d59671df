/*
 * Wraps one Google Cast session: it turns JSON messages from the receiver into updates of a shared
 * SessionState and typed events for attached ISessionListener instances, and it forwards playback,
 * volume, seek and track commands to the Cast session and its RemoteMediaClient. Receiver messages
 * enter through two Cast message callbacks that both feed handleReceiverCommunication, which calls
 * the private update* methods; each of these changes playbackSessionState and usually emits an
 * event through emit. Progress and status callbacks from the RemoteMediaClient drive
 * updateProgress and setCurrentSessionState, which advance time and shift live seekable ranges.
 * Callbacks are attached in enteringForeground (also run from init) and detached in
 * enteringBackground, which destroy calls before emitting Destroyed. clearState resets content and
 * playback state whenever new media is loaded, content changes or stops, or the session is
 * destroyed.
 */
package com.brimerix.unifiedsender.session

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.brimerix.unifiedsender.Options
import com.brimerix.unifiedsender.constants.PlaybackStates
import com.brimerix.unifiedsender.constants.StreamTypes
import com.brimerix.unifiedsender.debug.Debug
import com.brimerix.unifiedsender.dto.ActiveTracks
import com.brimerix.unifiedsender.dto.AdvertisementBreak
import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.dto.EpochInformation
import com.brimerix.unifiedsender.dto.PlaybackSessionState
import com.brimerix.unifiedsender.dto.SeekableRange
import com.brimerix.unifiedsender.dto.SessionState
import com.brimerix.unifiedsender.dto.Stream
import com.brimerix.unifiedsender.dto.StreamRestrictions
import com.brimerix.unifiedsender.dto.Track
import com.brimerix.unifiedsender.dto.request.Load
import com.brimerix.unifiedsender.event.Event
import com.brimerix.unifiedsender.event.Listenable
import com.brimerix.unifiedsender.event.session.AdvertisementBreakEnded
import com.brimerix.unifiedsender.event.session.AdvertisementBreakStarted
import com.brimerix.unifiedsender.event.session.AdvertisementBreaksUpdated
import com.brimerix.unifiedsender.event.session.AdvertisementEnded
import com.brimerix.unifiedsender.event.session.AdvertisementStarted
import com.brimerix.unifiedsender.event.session.AudioTrackChanged
import com.brimerix.unifiedsender.event.session.ContentChanged
import com.brimerix.unifiedsender.event.session.ContentStopped
import com.brimerix.unifiedsender.event.session.ContentUpdated
import com.brimerix.unifiedsender.event.session.Destroyed
import com.brimerix.unifiedsender.event.session.Error
import com.brimerix.unifiedsender.event.session.NextCountdownStarted
import com.brimerix.unifiedsender.event.session.PlaybackStateChanged
import com.brimerix.unifiedsender.event.session.ReceiverStateChanged
import com.brimerix.unifiedsender.event.session.SeekableRangeUpdated
import com.brimerix.unifiedsender.event.session.SessionEvents
import com.brimerix.unifiedsender.event.session.StreamRestrictionsUpdated
import com.brimerix.unifiedsender.event.session.TextTrackChanged
import com.brimerix.unifiedsender.event.session.TimeUpdate
import com.brimerix.unifiedsender.event.session.VolumeChanged
import com.brimerix.unifiedsender.factories.ContentFactory
import com.brimerix.unifiedsender.lifecycle.ILifecycleAware
import com.brimerix.unifiedsender.logging.Logger
import com.brimerix.unifiedsender.mappers.CustomDataMapper
import com.brimerix.unifiedsender.mappers.EpochInformationMapper
import com.brimerix.unifiedsender.mappers.LoadRequestMapper
import com.brimerix.unifiedsender.mappers.PlaybackStateMapper
import com.brimerix.unifiedsender.mappers.ReceiverErrorMapper
import com.brimerix.unifiedsender.mappers.SeekableRangeMapper
import com.brimerix.unifiedsender.mappers.StreamMapper
import com.brimerix.unifiedsender.messaging.SessionConnectMessage
import com.brimerix.unifiedsender.track.TrackManager
import com.brimerix.unifiedsender.utils.Utils

import java.io.IOException
import java.util.EnumSet

import org.json.JSONObject

/**
 * Represents a session with a Google Cast device.
 *
 * @param options The options for the session.
 * @param googleSession The GoogleCast session.
 */
class Session(
    private val options: Options,
    private val googleSession: CastSession,
    private val trackManager: TrackManager
) : Listenable<ISessionListener>(), ILifecycleAware {
    /**
     * Set only through updateSeekableRangeInfo and reset by clearState; when true, updateProgress
     * keeps the seekable range start fixed unless the range reports movingWindow.
     */
    private var seekableRangeRestricted: Boolean = false
    private val logger: Logger = Logger(this.javaClass.simpleName)
    /**
     * Used both to send (sendUnifiedMessage) and to receive; handleReceiverCommunication compares
     * the incoming namespace with it to decide whether the message goes through the unified type
     * switch.
     */
    private val unifiedMessageNamespace: String = "urn:x-cast:unified.messaging"
    val debug: Debug = Debug(this)
    /**
     * The single state object shared by every getter; playbackSessionState reads through it, so
     * when clearState swaps in a new PlaybackSessionState every later read sees the fresh
     * instance.
     */
    val sessionState: SessionState = SessionState()

    /**
     * Clear the current state (e.g. playbackSessionState, sessionState).
     */
    private fun clearState() {
        this.seekableRangeRestricted = false
        this.sessionState.content = null
        this.sessionState.playbackSessionState = PlaybackSessionState()
    }

    /**
     * Handle the receiver communication for the session.
     *
     * @param message to handle.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun handleReceiverCommunication(namespace: String, message: String) {
        // Input that is not valid JSON is dropped silently, with no event and no log entry.
        var messageObject: JSONObject
        try {
            messageObject = JSONObject(message)
        } catch (e: Exception) {
            return
        }

        // Lets debug-typed messages that arrive on the application namespace fall through to the
        // unified switch below, where "Debug.Console" and "Response.Eval" are handled.
        var isDebugMessage: Boolean = false
        if (namespace == this.options.messageNamespace) {
            // This is an application specific message.
            // 1. Check for debug messages.
            val debugMessageTypes = listOf("Debug.Console", "Response.Eval")
            isDebugMessage =
                messageObject.has("type") && debugMessageTypes.contains(messageObject.getString("type"))

            // 2. Check for player events.
            if (!isDebugMessage && messageObject.has("message_type")) {
                val messageType: String = messageObject.getString("message_type")

                if (messageType == "player_event") {
                    when (messageObject.getString("event_type")) {
                        "adBlockStarted" -> {
                            // These emit break events without an id and do not touch
                            // playbackSessionState, unlike the unified
                            // "Event.AdvertisementBreakStarted" and
                            // "Event.AdvertisementBreakEnded" messages that go through
                            // updateAdvertisementBreak.
                            this.emit(AdvertisementBreakStarted())
                        }

                        "adBlockEnded" -> {
                            this.emit(AdvertisementBreakEnded())
                        }

                        "nextCountdownStarted" -> {
                            this.emit(NextCountdownStarted())
                        }
                    }
                }
            }
        }

        // Messages on the unified namespace, or debug messages from the application namespace, are
        // dispatched by their "type"; a message without "type" is ignored.
        if (namespace == this.unifiedMessageNamespace || isDebugMessage) {
            if (!messageObject.has("type")) {
                return
            }
            when (messageObject.getString("type")) {
                "Command.Connect" -> {
                    // The receiver asks for a connect handshake; the reply echoes the receiver's
                    // senderId, or null when the field is absent.
                    this.sendSessionConnectMessage(Utils.stringOrNull(messageObject, "senderId"))
                }

                "Event.AdvertisementBreakEnded" -> {
                    // With no data the id stays null, and updateAdvertisementBreak then searches
                    // for a break whose id is null.
                    var id: String? = null
                    if (messageObject.has("data")) { // in case of no data we will use null as the id
                        val data: JSONObject = messageObject.getJSONObject("data")
                        id = Utils.stringOrNull(data, "id")
                    }
                    this.updateAdvertisementBreak(false, id)
                }

                "Event.AdvertisementBreakStarted" -> {
                    var id: String? = null
                    if (messageObject.has("data")) {
                        val data: JSONObject = messageObject.getJSONObject("data")
                        id = Utils.stringOrNull(data, "id")
                    }
                    this.updateAdvertisementBreak(true, id)
                }

                "Event.AdvertisementEnded" -> {
                    this.emit(AdvertisementEnded())
                }

                "Event.AdvertisementStarted" -> {
                    this.emit(AdvertisementStarted())
                }

                "Event.AudioTrackChanged" -> {
                    // Here "data" is read as a string, not as an object.
                    val data = messageObject.getString("data")
                    this.emit(AudioTrackChanged(data))
                }

                "Event.ContentChanged" -> { // This is used to notify the sender that the receiver has changed content
                    // State is cleared before the new content is applied so that the seekable
                    // range, ad breaks and stream restrictions of the previous content do not
                    // carry over; ContentChanged is emitted only when ContentFactory produced
                    // content.
                    this.clearState()
                    this.updateContent(ContentFactory.create(messageObject.optJSONObject("data")))
                    val localContent = this.sessionState.content
                    if (localContent != null) {
                        this.emit(ContentChanged(localContent))
                    }
                }

                "Event.ContentStopped" -> {
                    // Order matters: the Idle transition (and its PlaybackStateChanged event, if
                    // the state was not already Idle) and ContentStopped are both emitted before
                    // clearState, so their listeners can still read the stopped content.
                    this.updatePlaybackState(PlaybackStates.Idle)
                    val data: String = messageObject.getString("data")
                    this.emit(ContentStopped(data))
                    this.clearState()
                }

                "Event.ContentUpdated" -> {
                    // Unlike ContentChanged, an update keeps the existing playback state and only
                    // replaces the content.
                    this.updateContent(ContentFactory.create(messageObject.optJSONObject("data")))
                    val localContent = this.sessionState.content
                    if (localContent != null) {
                        this.emit(ContentUpdated(localContent))
                    }
                }

                "Event.PlaybackStateChanged" -> {
                    val data: JSONObject? = messageObject.optJSONObject("data")
                    // A missing data object or state reaches the mapper as an empty value; any
                    // result of Unknown is discarded so the current state is never overwritten by
                    // an unrecognized one.
                    val state = PlaybackStateMapper.map(data?.optString("state") ?: "")
                    if (state != PlaybackStates.Unknown) {
                        this.updatePlaybackState(state)
                    }
                }

                "Event.ReceiverError" -> {
                    if (messageObject.has("data")) {
                        val data = messageObject.getJSONObject("data")
                        // An error event is emitted only when the mapper returns a non-null error.
                        val error = ReceiverErrorMapper.map(data.optJSONObject("error"))
                        if (error != null) {
                            this.emit(Error(error))
                        }
                    }
                }

                "Event.StreamChanged" -> {
                    // StreamChanged and StreamUpdated share the same path; a null result from
                    // StreamMapper is ignored inside updateStream.
                    this.updateStream(StreamMapper.map(messageObject.optJSONObject("data")))
                }

                "Event.StreamUpdated" -> {
                    this.updateStream(StreamMapper.map(messageObject.optJSONObject("data")))
                }

                "Event.ReceiverStateChanged" -> {
                    if (messageObject.has("data")) {
                        val data = messageObject.getJSONObject("data")
                        if (data.has("state")) {
                            @Suppress("LocalVariableName")
                            val receiver_state: String = data.getString("state")
                            this.emit(ReceiverStateChanged(receiver_state))
                        }
                    }
                }

                "Event.SeekableRangeUpdated" -> {
                    if (messageObject.has("data")) {
                        val data = messageObject.getJSONObject("data")
                        // An absent flag counts as unrestricted.
                        val seekableRangeRestricted =
                            data.optBoolean("seekableRangeRestricted", false)
                        val epochInformation =
                            EpochInformationMapper.map(data.optJSONObject("epochInformation"))
                        val seekableRange = SeekableRangeMapper.map(data.optJSONObject("seekableRange"))
                        this.updateSeekableRangeInfo(seekableRangeRestricted, seekableRange, epochInformation)
                    }
                }

                "Event.SessionStateUpdated" -> {
                    // A full state snapshot is applied in a fixed order: content first (emitting
                    // ContentUpdated), then progress, then stream details.
                    if (messageObject.has("data")) {
                        val data = messageObject.getJSONObject("data")
                        if (data.has("content")) {
                            this.updateContent(ContentFactory.create(data.optJSONObject("content")))
                            val localContent = this.sessionState.content
                            if (localContent != null) {
                                this.emit(ContentUpdated(localContent))
                            }
                        }
                        if (data.has("playbackSessionState")) {
                            val playbackSessionState = data.getJSONObject("playbackSessionState")
                            if (playbackSessionState.has("currentTime") && playbackSessionState.has("duration")) {
                                // The receiver reports seconds while updateProgress takes
                                // milliseconds like the Cast progress listener; for example 12.5 s
                                // becomes 12500 ms and updateProgress divides it back to 12.5,
                                // while toLong truncates 1.2345 s to 1234 ms.
                                val currentTime = (playbackSessionState.getDouble("currentTime") * 1000).toLong()
                                val duration = (playbackSessionState.getDouble("duration") * 1000).toLong()
                                this.updateProgress(currentTime, duration)
                            }
                            this.updateStream(StreamMapper.map(playbackSessionState.optJSONObject("stream")))
                        }
                    }
                }

                "Event.TextTrackChanged" -> {
                    val data = messageObject.getString("data")
                    this.emit(TextTrackChanged(data))
                }

                "Response.Eval" -> {
                    ; // Nothing to do for this message.
                }

                "Debug.Console" -> {
                    // Only error-level console output from the receiver is logged; other levels
                    // are ignored.
                    if (messageObject.getString("dataType") == "error") {
                        this.logger.warn(
                            "handleUnifiedMessage",
                            "ErrorLoggedOnReceiver: ${messageObject.getString("data")}",
                        )
                    }
                }
            }
        }
    }

    /**
     * Send a message to the connected device to establish a connection on the unified message channel.
     *
     * @param senderId The id of the sender.
     */
    private fun sendSessionConnectMessage(senderId: String? = null) {
        // The send goes through sendUnifiedMessage, which returns false when not connected; that
        // result is not used here.
        val connectDto = SessionConnectMessage(senderId, this.options.clientInformation)
        this.sendUnifiedMessage(connectDto.toJsonObject())
    }

    /**
     * Prepare the current session status for use by a session listener.
     */
    private fun setCurrentSessionState() {
        // Both are null when the session has no remote media client.
        val media: MediaInfo? = this.castRemoteMediaClient?.mediaInfo
        val mediaStatus: MediaStatus? = this.castRemoteMediaClient?.mediaStatus
        val initialPlaybackStateValues = listOf(
            PlaybackStates.Idle,
            PlaybackStates.Unknown,
        )

        // While the playback state is still initial, derive it from the cast client
        if (initialPlaybackStateValues.contains(this.playbackSessionState.playbackState)) {
            this.updatePlaybackState(
                PlaybackStateMapper.map(
                    castRemoteMediaClient,
                    this.playbackSessionState.playbackState,
                ),
            )
        }

        // Auxiliary data, the live flag and the track list are refreshed only while a media
        // session exists and playback is not Idle; live follows the streamType last stored by
        // updateStreamType.
        if (media != null && mediaStatus != null && this.hasMediaSession &&
            this.playbackSessionState.playbackState != PlaybackStates.Idle
        ) {
            this.sessionState.auxiliaryData = CustomDataMapper.mapUnknown(
                mediaStatus.customData,
            )
            this.playbackSessionState.live = Utils.isStreamTypeLive(this.playbackSessionState.streamType)
            this.playbackSessionState.tracks = this.trackManager.getTracks()
        }
    }

    /**
     * Update the advertisement breaks.
     *
     * @param isBreakStart true if the break is starting, false if it is ending.
     * @param id The id of the starting/ending break.
     */
    private fun updateAdvertisementBreak(isBreakStart: Boolean, id: String?) {
        val event: Event
        // Null when no break list is stored or no break has this id; the flag updates below are
        // then skipped, but inAdvertisementBreak and the event still apply.
        val advertisementBreak = this.playbackSessionState.advertisementBreaks?.find(
            { it.id == id },
        )

        if (isBreakStart) {
            advertisementBreak?.active = true

            event = AdvertisementBreakStarted(id)
        } else {
            advertisementBreak?.active = false
            advertisementBreak?.watched = true

            event = AdvertisementBreakEnded(id)
        }

        // Follows the latest start or end message whether or not a matching break was found.
        this.playbackSessionState.inAdvertisementBreak = isBreakStart
        this.emit(event)
    }

    /**
     * Update the advertisement breaks.
     *
     * @param advertisementBreaks The current/upcoming advertisement breaks associated with this playback session
     */
    private fun updateAdvertisementBreaks(advertisementBreaks: List<AdvertisementBreak>?) {
        // A null list keeps the previous breaks; a non-null list replaces them and
        // inAdvertisementBreak becomes true if any break is active, e.g. [a inactive, b active]
        // gives true. The event fires for each non-null list, even an unchanged one.
        if (advertisementBreaks != null) {
            this.playbackSessionState.advertisementBreaks = advertisementBreaks
            this.playbackSessionState.inAdvertisementBreak = advertisementBreaks.find { it.active } != null
            this.emit(AdvertisementBreaksUpdated())
        }
    }

    /**
     * Update the current content.
     *
     * @param content The current content.
     */
    private fun updateContent(content: Content?) {
        // A null content is stored as is; setCurrentSessionState then refreshes the derived
        // fields.
        this.sessionState.content = content
        this.setCurrentSessionState()
    }

    /**
     * Update the playback state.
     *
     * @param newPlaybackState The new playback state to apply to the current session.
     */
    private fun updatePlaybackState(newPlaybackState: PlaybackStates) {
        // A repeated state is ignored, so PlaybackStateChanged fires only on real transitions.
        if (this.playbackSessionState.playbackState == newPlaybackState) {
            return
        }

        when (newPlaybackState) {
            PlaybackStates.Buffering -> {
                ;
            }

            PlaybackStates.Finished -> {
                ;
            }

            PlaybackStates.Idle -> {
                ;
            }

            PlaybackStates.Paused -> {
                ;
            }

            PlaybackStates.Playing -> {
                ;
            }

            PlaybackStates.Unknown -> {
                ;
            }

            else -> {
                ;
            }
        }

        this.playbackSessionState.playbackState = newPlaybackState
        this.emit(PlaybackStateChanged(this.playbackSessionState.playbackState))
    }

    /**
     * Update the progress of the session.
     *
     * @param currentTime The current cast playback position in milliseconds.
     * @param duration The current playback duration in milliseconds.
     */
    private fun updateProgress(currentTime: Long, duration: Long) {
        // While playback is Idle or Unknown no time update is emitted and the stored currentTime
        // is not advanced, so the first accepted update afterwards computes timeOffset over the
        // whole gap.
        val initialPlaybackStateValues = EnumSet.of(
            PlaybackStates.Idle,
            PlaybackStates.Unknown,
        )

        if (initialPlaybackStateValues.contains(this.playbackSessionState.playbackState)) {
            return // We don't need to progress if we are idle
        }

        // Example: stored currentTime 10.0 and progress 11000 ms give 11.0 and an offset of 1.0;
        // an unrestricted, not finished range 0–60 then becomes 1–61. A backward seek yields a
        // negative offset and shifts the range back.
        val currentTimeInSeconds = currentTime / 1000.0
        val timeOffset: Double = currentTimeInSeconds - this.playbackSessionState.currentTime
        var epochTime: Double? = null

        this.playbackSessionState.currentTime = currentTimeInSeconds
        this.playbackSessionState.duration = duration / 1000.0

        if (this.playbackSessionState.live) {
            this.playbackSessionState.seekableRange?.let {
                // Calculate epoch time
                if (it.end > 0) {
                    // Shift the seekable range by the elapsed playback time
                    if (!this.seekableRangeRestricted || it.movingWindow) {
                        it.start += timeOffset
                        this.playbackSessionState.epochInformation?.start += timeOffset
                    }
                    // Once the live stream is done the end stops growing.
                    if (!it.liveDone) {
                        it.end += timeOffset
                        this.playbackSessionState.epochInformation?.end += timeOffset
                    }
                }

                // Epoch time is the epoch end minus the distance from the playhead to the range
                // end; e.g. epoch end 1000, range end 61 and currentTime 11 give 1000 − 50 = 950.
                // It stays null when not live or when no range or epoch information is stored.
                this.playbackSessionState.epochInformation?.let { epochInformation ->
                    epochTime = epochInformation.end - (it.end - this.playbackSessionState.currentTime)
                }
            }
        }

        // State is still updated while paused or without a media session; only the TimeUpdate
        // event is suppressed.
        if (this.hasMediaSession && !this.paused) {
            this.emit(TimeUpdate(this.currentTime, this.duration, epochTime))
        }
    }

    /**
     * Update the SeekableRange when the receiver signals it was changed.
     *
     * @param newSeekableRange The new SeekableRange to apply to the current session.
     */
    @Suppress("OldAnnotationFormat")
    private fun updateSeekableRange(newSeekableRange: SeekableRange?) {
        // Compared with equals, so an equal range emits nothing; the in-place shifts made by
        // updateProgress change the stored object without emitting this event.
        if (this.playbackSessionState.seekableRange == newSeekableRange) {
            return
        }

        this.playbackSessionState.seekableRange = newSeekableRange
        this.emit(SeekableRangeUpdated(newSeekableRange))
    }

    /**
     * Update the SeekableRange, EpochInformation, and seekableRangeRestricted when the receiver signals they were changed.
     *
     * @param seekableRangeRestricted Whether the seekable range is restricted.
     * @param seekableRange The new SeekableRange to apply to the current session.
     * @param epochInformation The new EpochInformation to apply to the current session.
     */
    @Suppress("OldAnnotationFormat")
    private fun updateSeekableRangeInfo(
        seekableRangeRestricted: Boolean,
        seekableRange: SeekableRange?,
        epochInformation: EpochInformation?,
    ) {
        // The flag and epoch information are stored unconditionally; only a changed range emits an
        // event.
        this.seekableRangeRestricted = seekableRangeRestricted
        this.playbackSessionState.epochInformation = epochInformation
        this.updateSeekableRange(seekableRange)
    }

    /**
     * Update the properties updated by Event.StreamChanged and Event.StreamUpdated.
     *
     * @param stream The new Stream DTO to apply to the current session.
     */
    @Suppress("OldAnnotationFormat")
    private fun updateStream(stream: Stream?) {
        if (stream == null) {
            return
        }

        // updateStreamType only stores the type; the live flag derived from it is recomputed on
        // the next setCurrentSessionState call, for example on a media status update.
        this.updateAdvertisementBreaks(stream.advertisementBreaks)
        this.updateSeekableRangeInfo(stream.seekableRangeRestricted, stream.seekableRange, stream.epochInformation)
        this.updateStreamRestrictions(stream.streamRestrictions)
        this.updateStreamType(stream.streamType)
    }

    /**
     * Update stream restrictions when the receiver signals they were changed.
     *
     * @param newStreamRestrictions The new streamRestrictions to apply to the current session.
     */
    @Suppress("OldAnnotationFormat")
    private fun updateStreamRestrictions(newStreamRestrictions: StreamRestrictions) {
        if (this.playbackSessionState.streamRestrictions == newStreamRestrictions) {
            return
        }

        this.playbackSessionState.streamRestrictions = newStreamRestrictions
        this.emit(StreamRestrictionsUpdated(newStreamRestrictions))
    }

    /**
     * Update the stream type when the receiver signals it was changed.
     *
     * @param streamType The new streamType to apply to the current session.
     */
    @Suppress("OldAnnotationFormat")
    private fun updateStreamType(streamType: StreamTypes) {
        if (streamType == this.playbackSessionState.streamType) {
            return
        }

        // No event is emitted for a stream type change.
        this.playbackSessionState.streamType = streamType
    }

    /**
     * Send a message to the Google Cast session on the unified sender message channel.
     *
     * @param message The message to send.
     * @return Whether the message was sent successfully.
     */
    internal fun sendUnifiedMessage(message: String): Boolean {
        // Returns false when disconnected; true only means the message was handed to the Cast
        // session, as the result of the send is not awaited.
        if (!this.connected) {
            return false
        }

        this.googleSession.sendMessage(
            this.unifiedMessageNamespace,
            message,
        )

        return true
    }

    /**
     * Send a message to the Google Cast session on the unified sender message channel.
     *
     * @param message The message to send.
     * @return Whether the message was sent successfully.
     */
    internal fun sendUnifiedMessage(message: JSONObject): Boolean = this.sendUnifiedMessage(message.toString())

    /**
     * The GoogleCastSession requires a session listener to be attached to the session.
     */
    @Suppress("UNUSED")
    private val googleSessionListener: Cast.Listener = object : Cast.Listener() {
        // Reports the session's current mute and volume values as read through the muted and
        // volume getters.
        override fun onVolumeChanged() {
            emit(
                VolumeChanged(muted, volume),
            )
        }
    }

    /**
     * The GoogleCastSession requires a message listener to be attached to the session.
     *
     * Once messages are received they are forwarded to the handleReceiverCommunication function.
     */
    @Suppress("UNUSED")
    private val applicationMessageListener: Cast.MessageReceivedCallback =
        object : Cast.MessageReceivedCallback {
            // Both message callbacks route into the same handler; the namespace argument decides
            // which branch handles the message.
            override fun onMessageReceived(device: CastDevice, namespace: String, message: String) {
                handleReceiverCommunication(namespace, message)
            }
        }

    /**
     * The GoogleCastSession requires a message listener to be attached to the session.
     *
     * Once messages are received they are forwarded to the handleReceiverCommunication function.
     */
    @Suppress("UNUSED")
    private val unifiedMessageListener: Cast.MessageReceivedCallback =
        object : Cast.MessageReceivedCallback {
            override fun onMessageReceived(device: CastDevice, namespace: String, message: String) {
                handleReceiverCommunication(namespace, message)
            }
        }

    /**
     * A generic implementation of a session listener.
     */
    private val mediaSessionListener: RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {
        override fun onMetadataUpdated() {}

        // Each media status update re-derives playback state, auxiliary data, the live flag and
        // tracks.
        override fun onStatusUpdated() {
            setCurrentSessionState()
        }
    }

    /**
     * Generic implementation of a progress listener used by the session.
     */
    private val progressListener: RemoteMediaClient.ProgressListener =
        object : RemoteMediaClient.ProgressListener {
            // Called at the interval given when the listener is registered in enteringForeground
            // (1000 ms).
            override fun onProgressUpdated(progressMs: Long, durationMs: Long) {
                updateProgress(progressMs, durationMs)
            }
        }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the listener
     * properties that enteringForeground registers; callbacks are attached before the connect
     * message is sent so a reply on the unified namespace finds them in place.
     */
    init {
        this.enteringForeground()
        this.sendSessionConnectMessage()
    }

    /**
     * Emit an event towards all attached listeners.
     */
    override fun <E : Event> emit(event: E) {
        // Dispatch compares event.type with the SessionEvents names; types not listed reach no
        // listener. A listener that throws, including a failed cast, is logged and does not stop
        // delivery to the remaining listeners.
        for (listener in this.listeners) {
            try {
                when (event.type) {
                    SessionEvents.AdvertisementEnded.toString() -> {
                        listener.onAdvertisementEnded(event as AdvertisementEnded)
                    }

                    SessionEvents.AdvertisementStarted.toString() -> {
                        listener.onAdvertisementStarted(event as AdvertisementStarted)
                    }

                    SessionEvents.AdvertisementBreakEnded.toString() -> {
                        listener.onAdvertisementBreakEnded(event as AdvertisementBreakEnded)
                    }

                    SessionEvents.AdvertisementBreakStarted.toString() -> {
                        listener.onAdvertisementBreakStarted(event as AdvertisementBreakStarted)
                    }

                    SessionEvents.AdvertisementBreaksUpdated.toString() -> {
                        listener.onAdvertisementBreaksUpdated(event as AdvertisementBreaksUpdated)
                    }

                    SessionEvents.AudioTrackChanged.toString() -> {
                        listener.onAudioTrackChanged(event as AudioTrackChanged)
                    }

                    SessionEvents.ContentChanged.toString() -> {
                        listener.onContentChanged(event as ContentChanged)
                    }

                    SessionEvents.ContentStopped.toString() -> {
                        listener.onContentStopped(event as ContentStopped)
                    }

                    SessionEvents.ContentUpdated.toString() -> {
                        listener.onContentUpdated(event as ContentUpdated)
                    }

                    SessionEvents.Destroyed.toString() -> {
                        listener.onDestroyed(event as Destroyed)
                    }

                    SessionEvents.Error.toString() -> {
                        listener.onError(event as Error)
                    }

                    SessionEvents.NextCountdownStarted.toString() -> {
                        listener.onNextCountdownStarted(event as NextCountdownStarted)
                    }

                    SessionEvents.PlaybackStateChanged.toString() -> {
                        listener.onPlaybackStateChanged(event as PlaybackStateChanged)
                    }

                    SessionEvents.ReceiverStateChanged.toString() -> {
                        listener.onReceiverStateChanged(event as ReceiverStateChanged)
                    }

                    SessionEvents.SeekableRangeUpdated.toString() -> {
                        listener.onSeekableRangeUpdated(event as SeekableRangeUpdated)
                    }

                    SessionEvents.StreamRestrictionsUpdated.toString() -> {
                        listener.onStreamRestrictionsUpdated(event as StreamRestrictionsUpdated)
                    }

                    SessionEvents.TextTrackChanged.toString() -> {
                        listener.onTextTrackChanged(event as TextTrackChanged)
                    }

                    SessionEvents.TimeUpdate.toString() -> {
                        listener.onTimeUpdate(event as TimeUpdate)
                    }

                    SessionEvents.VolumeChanged.toString() -> {
                        listener.onVolumeChanged(event as VolumeChanged)
                    }
                }
            } catch (e: Exception) {
                this.logger.warn("emit", "Failed to emit event: $event, Exception: $e")
            }
        }
    }

    override fun enteringBackground() {
        // Detaches every callback attached in enteringForeground, including the application
        // namespace callback when one is configured.
        this.googleSession.removeCastListener(this.googleSessionListener)
        if (this.options.messageNamespace != null) {
            this.googleSession.removeMessageReceivedCallbacks(this.options.messageNamespace)
        }
        this.googleSession.removeMessageReceivedCallbacks(this.unifiedMessageNamespace)
        castRemoteMediaClient?.removeProgressListener(this.progressListener)
        castRemoteMediaClient?.unregisterCallback(this.mediaSessionListener)

        // Refresh the session state once the listeners are detached.
        this.setCurrentSessionState()
    }

    override fun enteringForeground() {
        // Nothing is attached while disconnected; a later call is needed to start receiving
        // messages and progress.
        if (this.connected) {
            this.googleSession.addCastListener(this.googleSessionListener)

            if (this.options.messageNamespace != null) {
                this.googleSession.setMessageReceivedCallbacks(
                    this.options.messageNamespace,
                    this.applicationMessageListener,
                )
            }
            this.googleSession.setMessageReceivedCallbacks(
                this.unifiedMessageNamespace,
                this.unifiedMessageListener,
            )

            // Progress is requested once per second.
            this.castRemoteMediaClient?.addProgressListener(this.progressListener, 1000)
            this.castRemoteMediaClient?.registerCallback(this.mediaSessionListener)
        }
    }

    override fun toString(): String {
        return "Session { id='${this.id}', deviceId='${this.getDeviceId()}', sessionState='${this.sessionState}' }"
    }

    /**
     * Read from the Cast session on each access and null when the session has no media client.
     */
    internal val castRemoteMediaClient: RemoteMediaClient?
        get() = this.googleSession.remoteMediaClient

    internal fun getDeviceId(): String? {
        return this.googleSession.castDevice?.deviceId
    }

    /**
     * A disconnected session never reports paused, which lets updateProgress emit time updates
     * only when connected and not paused.
     */
    internal val paused: Boolean
        get() = this.connected &&
            this.playbackSessionState.playbackState == PlaybackStates.Paused

    val connected: Boolean
        get() = this.googleSession.isConnected()

    internal val playbackSessionState: PlaybackSessionState
        get() = this.sessionState.playbackSessionState

    val hasMediaSession: Boolean
        get() = this.connected && this.castRemoteMediaClient?.hasMediaSession() ?: false

    val activeTracks: ActiveTracks?
        get() = this.playbackSessionState.tracks?.active

    val audioTracks: List<Track>?
        get() = this.playbackSessionState.tracks?.audio

    val textTracks: List<Track>?
        get() = this.playbackSessionState.tracks?.text

    /**
     * Empty when the Cast session has no id yet.
     */
    val id: String
        get() = this.googleSession.sessionId ?: ""

    val currentTime: Double
        get() = this.playbackSessionState.currentTime

    val duration: Double
        get() = this.playbackSessionState.duration

    /**
     * Setting is a no-op while disconnected; setMute may throw IOException as declared.
     */
    var muted: Boolean
        get() = this.googleSession.isMute()
        @Throws(IOException::class)
        set(value) {
            if (!this.connected) {
                return
            }

            this.googleSession.setMute(value)
        }

    /**
     * Cast volume uses 0.0–1.0; setVolumeByPercentage maps 50 to 0.5.
     */
    var volume: Double
        get() = this.googleSession.getVolume()
        set(value) {
            if (!this.connected) {
                return
            }
            this.googleSession.setVolume(value)
        }

    fun cast(loadDto: MediaLoadRequestData): Boolean {
        // Returns false without a media client; state is cleared before load so progress and
        // stream events of the new media start from a fresh state.
        this.castRemoteMediaClient ?: return false

        this.clearState() // We need to clear the state before setting the stream
        this.castRemoteMediaClient!!.load(loadDto)

        return true
    }

    fun cast(loadDto: Load): Boolean = this.cast(LoadRequestMapper.map(loadDto))

    fun pause() {
        // Pause is refused while stream restrictions forbid it; play below has no such check.
        if (this.connected && !this.playbackSessionState.streamRestrictions.pause) {
            this.castRemoteMediaClient?.pause()
        }
    }

    fun play() {
        if (!this.connected) {
            return
        }
        this.castRemoteMediaClient?.play()
    }

    /**
     * Asks the receiver for its current state; returns false when disconnected.
     */
    fun requestState(): Boolean {
        val message = "{\"type\":\"Session.RequestState\"}"
        return this.sendUnifiedMessage(message)
    }

    fun seek(positionInS: Double) {
        // Seconds become milliseconds, e.g. 90.5 s becomes 90500 ms; the call is refused while
        // seeking is restricted.
        if (this.connected && !this.playbackSessionState.streamRestrictions.seek) {
            this.castRemoteMediaClient?.seek(
                MediaSeekOptions
                    .Builder()
                    .setPosition((positionInS * 1000).toLong())
                    .build(),
            )
        }
    }

    fun seekByPercentage(percentage: Double) {
        // Example: duration 120 s and 25 percent seek to 30 s; nothing happens while duration is 0
        // or less, and the percentage is not clamped, so 150 gives 180 s.
        if (this.connected && !(this.duration <= 0)) {
            val duration = this.duration
            val positionInS = duration * (percentage / 100)
            this.seek(positionInS)
        }
    }

    fun seekByRelativeTime(relativeTimeInS: Double) {
        // Example: currentTime 30 s and −10 seek to 20 s; nothing happens while currentTime is 0
        // or less, so a relative seek from the very start is ignored.
        if (this.connected && !(this.currentTime <= 0)) {
            val currentTime = this.currentTime
            val positionInS = currentTime + relativeTimeInS
            this.seek(positionInS)
        }
    }

    /**
     * Send a message to the Google Cast session on the application defined channel.
     *
     * @param message  The message to send.
     * @return Whether the message was sent successfully.
     */
    fun sendMessage(message: String): Boolean {
        // Requires both a connection and a configured application namespace.
        if (!this.connected || this.options.messageNamespace == null) {
            return false
        }

        this.googleSession.sendMessage(
            this.options.messageNamespace,
            message,
        )

        return true
    }

    fun sendMessage(message: JSONObject): Boolean = this.sendMessage(message.toString())

    fun setAudioTrack(track: Track) {
        // Track selection is delegated to TrackManager; playbackSessionState.tracks is refreshed
        // only when setCurrentSessionState runs.
        this.trackManager.setAudioTrack(track)
    }

    fun setAudioTrackByLanguage(language: String) {
        this.trackManager.setAudioTrackByLanguage(language)
    }

    fun setAudioTrackByName(name: String) {
        this.trackManager.setAudioTrackByName(name)
    }

    fun setTextTrack(track: Track?) {
        this.trackManager.setTextTrack(track)
    }

    fun setTextTrackByLanguage(language: String?) {
        this.trackManager.setTextTrackByLanguage(language)
    }

    fun setTextTrackByName(name: String?) {
        this.trackManager.setTextTrackByName(name)
    }

    fun setVolumeByPercentage(percentage: Double) {
        if (!this.connected) {
            return
        }
        // Goes through the volume setter, which repeats the connection check.
        this.volume = (percentage / 100.0)
    }

    fun stop(): Boolean {
        // Returns false when there is no media session to stop.
        if (!this.hasMediaSession) {
            return false
        }

        this.castRemoteMediaClient!!.stop()

        return true
    }

    /**
     * Cleanup the session and emit the final event.
     *
     * @internal
     */
    internal fun destroy(finalSessionState: SessionState? = null) {
        // Callbacks are detached first so no receiver message arrives during teardown; Destroyed
        // carries the given final state or the current one, and the state is cleared only after
        // listeners have received it.
        this.enteringBackground()
        this.emit(Destroyed(finalSessionState ?: this.sessionState))
        this.clearState()
    }
}
