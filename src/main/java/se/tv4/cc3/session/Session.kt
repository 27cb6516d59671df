/*
 * Wraps a connected Google Cast session for a custom web receiver. It sends JSON control messages
 * on one custom namespace, loads media through the remote media client, and turns the receiver's
 * replies and media status changes into calls on registered ISessionListener instances. Incoming
 * custom messages go through handleReceivedMessage, which matches the "type" field and parses
 * payloads with Gson. Status and metadata updates from the RemoteMediaClient callbacks feed
 * playback state, the idle flag and audio track lists. The lifecycle methods attach and detach the
 * long-lived callbacks, and construction attaches them at once; currentMediaTracks is reset by
 * clearState before each cast and on destroy.
 */
package se.tv4.cc3.session

import android.net.Uri
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import com.google.gson.Gson
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject
import se.tv4.cc3.CastError
import se.tv4.cc3.dto.cc3.AdMarkers
import se.tv4.cc3.dto.cc3.AssetId
import se.tv4.cc3.dto.cc3.AuthorizationToken
import se.tv4.cc3.dto.cc3.CastAssetMetadata
import se.tv4.cc3.dto.cc3.ChangeAudioTrack
import se.tv4.cc3.dto.cc3.ChangeSubtitleSize
import se.tv4.cc3.dto.cc3.ChangeTextTrack
import se.tv4.cc3.dto.cc3.CustomCastData
import se.tv4.cc3.dto.cc3.CustomChannelResponseType
import se.tv4.cc3.dto.cc3.GdprConsent
import se.tv4.cc3.dto.cc3.LiveVideoProgress
import se.tv4.cc3.dto.cc3.MediaCastOptions
import se.tv4.cc3.dto.cc3.MediaTracks
import se.tv4.cc3.dto.cc3.PlaybackCapabilitiesData
import se.tv4.cc3.dto.cc3.PlaybackState
import se.tv4.cc3.dto.cc3.ProgressData
import se.tv4.cc3.dto.cc3.REQUEST_CURRENT_MEDIA
import se.tv4.cc3.dto.cc3.ReceiverError
import se.tv4.cc3.dto.cc3.SendableCastMessage
import se.tv4.cc3.dto.cc3.VideoProgress
import com.brimerix.unifiedsender.event.Event
import se.tv4.cc3.event.Listenable
import se.tv4.cc3.lifecycle.ILifecycleAware
import se.tv4.nordicplayer.state.SubtitleSize
import timber.log.Timber

/**
 * Every property below reads the wrapped CastSession at the moment of access, so values follow the
 * live connection rather than a snapshot.
 */
class Session(private val googleSession: CastSession) : Listenable<ISessionListener>(), ILifecycleAware {

    companion object {
        /**
         * Outgoing messages and the incoming message callback both use this namespace string.
         */
        const val CC3_MESSAGE_NAMESPACE = "urn:x-cast:avod.chromecast"

        /**
         * Values sent in ChangeSubtitleSize; setSubtitleSize maps each SubtitleSize case onto
         * exactly one of these.
         */
        private const val SUBTITLE_SIZE_XLARGE = "xlarge"
        private const val SUBTITLE_SIZE_LARGE = "large"
        private const val SUBTITLE_SIZE_MEDIUM = "medium"
        private const val SUBTITLE_SIZE_SMALL = "small"

        /**
         * Sent as ifaType in the load request's custom data together with the user advertising id.
         */
        private const val GOOGLE_IFA_TYPE = "gaid"
    }

    /**
     * Looked up on each access and not cached, so it can be null at one moment and non-null later.
     */
    internal val castRemoteMediaClient: RemoteMediaClient?
        get() = googleSession.remoteMediaClient

    internal val deviceId: String?
        get() = googleSession.castDevice?.deviceId

    private val isConnected: Boolean
        get() = googleSession.isConnected

    /**
     * True only when connected and the client reports an active media session; stop() relies on it
     * to decide whether anything is stopped.
     */
    private val hasMediaSession: Boolean
        get() = isConnected &&
            castRemoteMediaClient?.hasMediaSession() == true

    /**
     * Replaced as a whole by TEXT_TRACKS messages and reset to an empty MediaTracks by clearState;
     * outside code can read but not assign it.
     */
    var currentMediaTracks: MediaTracks = MediaTracks()
        private set

    /**
     * Registered for CC3_MESSAGE_NAMESPACE in enteringForeground; the device and namespace
     * arguments are only logged.
     */
    private val customMessageListener = Cast.MessageReceivedCallback { _, namespace, message ->
        Timber.d("Message received namespace [$namespace] message [$message]")
        handleReceivedMessage(message)
    }

    /**
     * Long-lived callback attached in enteringForeground and removed in enteringBackground, unlike
     * the per-load callbacks added by cast.
     */
    private val mediaSessionListener: RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {
        override fun onMetadataUpdated() {
            // Skipped when the media has neither audio nor text tracks; with only text tracks,
            // listeners still receive an empty audio list.
            if (hasMediaTracks()) updateAvailableAudioTracks()
        }

        override fun onStatusUpdated() {
            setCurrentSessionState()
        }

        override fun onMediaError(mediaError: MediaError) {
            val castError = CastError(mediaError)
            Timber.w("onMediaError $castError")
            // Media errors from the Cast SDK and RECEIVER_ERROR messages both reach listeners
            // through onCastError.
            listeners.forEach { it.onCastError(castError) }
        }
    }

    /**
     * Set the device volume - accepted values: [0.0-1.0]
     */
    var volume: Double
        get() = googleSession.volume
        set(value) {
            // Writes are dropped while disconnected, while the getter still returns the session's
            // value.
            if (isConnected) {
                googleSession.volume = value
            }
        }

    /**
     * False when there is no remote media client.
     */
    val isLive: Boolean
        get() = castRemoteMediaClient?.isLiveStream == true

    init {
        // A Session built on a connected CastSession receives messages and status at once; if not
        // connected, nothing is registered until enteringForeground runs again.
        enteringForeground()
    }

    /**
     * Resets state before a new load: listeners see the ad end and an empty subtitle list, and the
     * receiver is told to turn the text track off with a null id. That message is dropped when
     * disconnected.
     */
    private fun clearState() {
        currentMediaTracks = MediaTracks()
        listeners.forEach { it.onAdvertisementEnded() }
        listeners.forEach { it.onSubtitlesUpdated(emptyList()) }
        sendMessage(ChangeTextTrack(null))
    }

    /**
     * Invalid JSON, a payload that fails to parse and an unknown type are logged and otherwise
     * ignored; a failure ends handling of that one message only.
     */
    private fun handleReceivedMessage(message: String) {
        val json = try {
            JSONObject(message)
        } catch (e: JSONException) {
            Timber.w("Could not handle message from web receiver [$message]")
            return
        }

        // Whitespace is trimmed and case is ignored, so " Progress_Data " matches an entry whose
        // rawString is "progress_data"; no match yields null and falls to the last branch.
        val type = json.optString("type").trim()
        val customChannelResponseType = CustomChannelResponseType.entries
            .firstOrNull { it.rawString.equals(type, ignoreCase = true) }

        when (customChannelResponseType) {
            CustomChannelResponseType.TEXT_TRACKS -> {
                val mediaTracks =
                    try {
                        // The track list arrives as a nested JSON string under "textTracks" and is
                        // parsed separately from the outer object.
                        Gson().fromJson(
                            json.optString("textTracks"),
                            MediaTracks::class.java,
                        )
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse text tracks from web receiver [$json]")
                        return
                    }

                // Stored before notifying, so a listener that reads currentMediaTracks sees the
                // new list.
                currentMediaTracks = mediaTracks
                listeners.forEach { listener ->
                    listener.onSubtitlesUpdated(mediaTracks.availableTextTracks)
                }
            }

            CustomChannelResponseType.ASSET_ID -> {
                // A missing or blank value is ignored, so listeners only get non-blank asset ids.
                val assetId = json.optString("value").takeIf { it.isNotBlank() }
                if (assetId != null) {
                    listeners.forEach { it.onAssetIdUpdated(assetId) }
                }
            }

            CustomChannelResponseType.ASSET_METADATA -> {
                val castAssetMetadata =
                    try {
                        // getString throws when "value" is absent, and the catch turns that into a
                        // logged no-op.
                        Gson().fromJson(json.getString("value"), CastAssetMetadata::class.java)
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse text tracks from web receiver [$json]")
                        return
                    }

                Timber.d("Got assetMetadata $castAssetMetadata")
                listeners.forEach { it.onCastMetadataUpdated(castAssetMetadata) }
            }

            CustomChannelResponseType.LIVE_PROGRESS_DATA -> {
                // A progress message marks the receiver as not idle before parsing, so this
                // happens even if parsing then fails.
                updateChromecastIdleState(isIdle = false)
                val liveVideoProgress =
                    try {
                        // The whole message object is parsed, so the progress fields sit at top
                        // level beside "type".
                        Gson().fromJson(json.toString(), LiveVideoProgress::class.java)
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse live progress from web receiver [$json]")
                        return
                    }
                listeners.forEach { it.onLiveProgressUpdated(liveVideoProgress) }
            }

            CustomChannelResponseType.PROGRESS_DATA -> {
                updateChromecastIdleState(isIdle = false)
                val progressData =
                    try {
                        // The non-null assertion turns a null parse result into an exception that
                        // the catch handles, so listeners never get a null progress.
                        Gson().fromJson(json.toString(), ProgressData::class.java)!!
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse progress data from web receiver [$json]")
                        return
                    }
                Timber.d("Parsed progress data from web receiver [$json] [$progressData]")
                listeners.forEach {
                    it.onProgressUpdated(VideoProgress(progressData.positionMs, progressData.durationMs))
                }
            }

            CustomChannelResponseType.AD_BREAK_STARTED -> {
                listeners.forEach { it.onAdvertisementBreakStarted() }
            }

            CustomChannelResponseType.AD_STARTED -> {
                listeners.forEach { it.onAdvertisementStarted() }
            }

            CustomChannelResponseType.AD_BREAK_ENDED -> {
                // Ending a break also ends the current ad, so each listener gets
                // onAdvertisementEnded before onAdvertisementBreakEnded.
                listeners.forEach {
                    it.onAdvertisementEnded()
                    it.onAdvertisementBreakEnded()
                }
            }

            CustomChannelResponseType.AD_ENDED -> {
                listeners.forEach { it.onAdvertisementEnded() }
            }

            CustomChannelResponseType.AD_MARKERS -> {
                val adMarkers =
                    try {
                        Gson().fromJson(json.toString(), AdMarkers::class.java)
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse ad markers from web receiver [$json]")
                        return
                    }
                // A null parse result or a null marker list both become an empty list, so
                // listeners always receive a list.
                listeners.forEach { it.onAdMarkersChanged(adMarkers?.adMarkers ?: emptyList()) }
            }

            CustomChannelResponseType.PLAYBACK_CAPABILITIES -> {
                val playbackCapabilitiesData =
                    try {
                        Gson().fromJson(json.toString(), PlaybackCapabilitiesData::class.java)
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse playback capabilities from web receiver [$json]")
                        return
                    }

                // A null parse result that did not throw leads to no listener call.
                if (playbackCapabilitiesData != null) {
                    listeners.forEach {
                        it.onPlaybackCapabilitiesChanged(playbackCapabilitiesData.playbackCapabilities)
                    }
                }
            }

            CustomChannelResponseType.MEDIA_FINISHED -> {
                // End of media is reported only through the idle flag; playback state still comes
                // from media status updates.
                updateChromecastIdleState(isIdle = true)
            }

            CustomChannelResponseType.RECEIVER_ERROR -> {
                val receiverError =
                    try {
                        // Unlike the other branches, a parse failure here does not return: the
                        // error is still reported, using a default CastError.
                        Gson().fromJson(json.getString("error"), ReceiverError::class.java)
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to parse playback mode changed from web receiver [$json]")
                        null
                    }

                val castError = receiverError?.let { CastError(it.code, castErrorReason = it.message) } ?: CastError()
                Timber.w("Chromecast receiver error [$json] $castError")
                listeners.forEach { it.onCastError(castError) }
            }

            // Known types that need no handling here; listing them keeps them out of the
            // unknown-type warning.
            CustomChannelResponseType.STREAM_TYPE,
            CustomChannelResponseType.RECEIVER_VERSION,
            CustomChannelResponseType.NEXT_EPISODE_ASSET_ID,
            CustomChannelResponseType.GDPR_CONSENT_STRING,
            CustomChannelResponseType.GET_CURRENT_MEDIA,
            -> Unit

            null -> {
                Timber.w("Received unimplemented type from web receiver [$json]")
            }
        }
    }

    /**
     * Fed by progress messages, MEDIA_FINISHED and the status callback that cast registers.
     */
    private fun updateChromecastIdleState(isIdle: Boolean) {
        listeners.forEach { it.onChromecastStateUpdated(isIdle) }
    }

    /**
     * Converts the client's integer player state with PlaybackState.fromInt; with no client,
     * listeners are not called.
     */
    private fun setCurrentSessionState() {
        castRemoteMediaClient?.let {
            val playerState = it.playerState
            listeners.forEach { listener ->
                listener.onPlaybackStateChanged(PlaybackState.fromInt(playerState))
            }
        }
    }

    /**
     * Returns false without sending when disconnected; true means the message was handed to the
     * Cast session, not that the receiver handled it.
     */
    internal fun sendMessage(sendableCastMessage: SendableCastMessage): Boolean {
        if (isConnected) {
            val message = sendableCastMessage.toJsonString()
            // Authorization tokens are kept out of the log
            val loggedMessage = if (sendableCastMessage is AuthorizationToken) "<redacted>" else message
            Timber.d("Sending message [$loggedMessage]")

            googleSession.sendMessage(CC3_MESSAGE_NAMESPACE, message)
            return true
        }

        return false
    }

    /**
     * Events are only logged; nothing is passed on to listeners.
     */
    override fun <E : Event> emit(event: E) {
        Timber.d("Emit event: $event")
    }

    /**
     * Has an effect only while connected: it registers both callbacks, then asks for the
     * receiver's current media and a fresh status so listeners are brought up to date.
     */
    override fun enteringForeground() {
        if (isConnected) {
            googleSession.setMessageReceivedCallbacks(CC3_MESSAGE_NAMESPACE, customMessageListener)
            castRemoteMediaClient?.registerCallback(mediaSessionListener)

            // Issued after the callbacks are attached, so the replies arrive through them.
            sendMessage(REQUEST_CURRENT_MEDIA)
            castRemoteMediaClient?.requestStatus()
        }
    }

    /**
     * Detaches whether or not connected, then reports the last known player state to listeners.
     */
    override fun enteringBackground() {
        googleSession.removeMessageReceivedCallbacks(CC3_MESSAGE_NAMESPACE)
        castRemoteMediaClient?.unregisterCallback(mediaSessionListener)
        setCurrentSessionState()
    }

    /**
     * @return true if a remote media client was available for [mediaCastOptions], false otherwise
     */
    fun cast(mediaCastOptions: MediaCastOptions): Boolean {
        Timber.d("Cast to chromecast namespace ${castRemoteMediaClient?.namespace} options $mediaCastOptions")

        // With no remote media client, nothing is sent or loaded and false is returned.
        castRemoteMediaClient?.let { remoteMediaClient ->
            clearState()

            // Asset id, token and consent are sent over the custom channel before the load request
            // is issued; each is dropped if the session is disconnected.
            sendMessage(AssetId(mediaCastOptions.assetId))

            val cc3toekn = AuthorizationToken(mediaCastOptions.accessToken)
            // The token message is skipped when AuthorizationToken reports no access token.
            if (cc3toekn.hasAccessToken) {
                sendMessage(cc3toekn)
            }
            sendMessage(GdprConsent(mediaCastOptions.gdprConsentString))

            // If custom data cannot be built, no callbacks are added and nothing is loaded, yet
            // cast still returns true.
            buildMediaInfo(mediaCastOptions)?.let { mediaInfo ->
                val loadRequestDataBuilder = MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(mediaCastOptions.shouldAutoPlay)

                // Reports idle or not idle to listeners on each status update for this client.
                remoteMediaClient.registerCallback(
                    object : RemoteMediaClient.Callback() {
                        override fun onStatusUpdated() {
                            updateChromecastIdleState(castRemoteMediaClient?.playerState == MediaStatus.PLAYER_STATE_IDLE)
                        }
                    },
                )

                // On the first metadata update that has audio or text tracks, it publishes audio
                // tracks, asks the receiver for current media and then unregisters itself; updates
                // without tracks leave it registered.
                remoteMediaClient.registerCallback(
                    object : RemoteMediaClient.Callback() {
                        override fun onMetadataUpdated() {
                            if (hasMediaTracks()) {
                                updateAvailableAudioTracks()

                                sendMessage(REQUEST_CURRENT_MEDIA)

                                remoteMediaClient.unregisterCallback(this)
                            }
                        }
                    },
                )

                // The callbacks above are registered before load, so they see the first updates
                // for the new media.
                remoteMediaClient.load(loadRequestDataBuilder.build())
            }

            return true
        }

        return false
    }

    /**
     * Packs start position, tokens, language preferences and ad data into the load's customData
     * JSON; returns null only when that JSON cannot be built.
     */
    private fun buildMediaInfo(options: MediaCastOptions): MediaInfo? {
        val customData =
            try {
                CustomCastData(
                    assetId = options.assetId,
                    currentTime = options.startTimeS,
                    sessionToken = options.accessToken,
                    refreshToken = options.refreshToken,
                    preferredAudioLanguage = options.preferredAudio,
                    preferredTextTrackLanguage = options.preferredSubtitle,
                    enableTextTrack = options.preferredSubtitle != null,
                    remainingAdImmunity = options.initialAdImmunityS,
                    ifa = options.userAdvertisingId,
                    ifaType = GOOGLE_IFA_TYPE,
                ).let { JSONObject(it.toJsonString()) }
            } catch (e: JSONException) {
                Timber.w(e, "Failed to create custom data for media info")
                return null
            }
        // The asset id is the content id and "string" the content type; the image URL is the only
        // metadata added.
        val mediaInfoBuilder =
            MediaInfo.Builder(options.assetId, "string")
                .setMetadata(
                    MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC)
                        .apply { addImage(WebImage(Uri.parse(options.imageUrl))) },
                )
                .setCustomData(customData)

        return mediaInfoBuilder.build()
    }

    fun pause() {
        if (isConnected) {
            castRemoteMediaClient?.pause()
        }
    }

    fun play() {
        if (isConnected) {
            castRemoteMediaClient?.play()
        }
    }

    /**
     * Suspends until the seek request reports a result. Returns at once when disconnected, when
     * there is no client, or when seek gives no pending result.
     */
    suspend fun seek(sessionSeek: SessionSeek) {
        if (!isConnected) return

        suspendCancellableCoroutine<Unit> { continuation ->
            castRemoteMediaClient?.let { mediaClient ->
                val seekOptions = MediaSeekOptions.Builder()
                // Position seeks go to a content position in milliseconds; live seeks go to the
                // live edge through setIsSeekToInfinite.
                val optionsBuilder =
                    when (sessionSeek) {
                        is SessionSeek.Position -> seekOptions.setPosition(sessionSeek.contentPositionMs)
                        is SessionSeek.Live -> seekOptions.setIsSeekToInfinite(true)
                    }

                // The closure resumes the coroutine from the result callback, and the elvis
                // branches resume immediately so the caller does not wait when no request was
                // issued.
                mediaClient.seek(optionsBuilder.build())?.setResultCallback(SessionSeekClosure2x2(continuation))
                    ?: continuation.resume(Unit)
            } ?: continuation.resume(Unit)
        }
    }

    /**
     * Stops the current media if there is a media session; the cast session itself stays open
     */
    fun stop(): Boolean {
        // Returns false when disconnected or without a media session, so callers can tell whether
        // a stop was requested.
        if (!hasMediaSession) return false

        castRemoteMediaClient?.stop()
        return true
    }

    /**
     * True when the loaded media info lists at least one audio or text track.
     */
    private fun hasMediaTracks(): Boolean =
        getMediaTracks(MediaTrack.TYPE_AUDIO).isNotEmpty() || getMediaTracks(MediaTrack.TYPE_TEXT).isNotEmpty()

    /**
     * Gives the id of the first track of this type whose language equals preferredTrackName, but
     * only if it is not already active. Null when there is no match, no media status, or the track
     * is active; with active ids [2], a match with id 3 gives 3 and one with id 2 gives null.
     */
    private fun trackIdToSet(
        preferredTrackName: String,
        trackType: Int,
    ): Long? {
        val activeTrackIds = castRemoteMediaClient?.mediaStatus?.activeTrackIds
        return getMediaTracks(trackType)
            .firstOrNull { it.language == preferredTrackName }
            ?.let { track ->
                activeTrackIds?.let { trackIds ->
                    if (!trackIds.contains(track.id)) {
                        track.id
                    } else {
                        null
                    }
                }
            }
    }

    /**
     * Each listener receives a freshly built audio track list, with a missing name or language
     * replaced by an empty string.
     */
    private fun updateAvailableAudioTracks() {
        listeners.forEach { listener ->
            getMediaTracks(MediaTrack.TYPE_AUDIO)
                .map { metadata ->
                    se.tv4.cc3.dto.cc3.MediaTrack(
                        metadata.id,
                        metadata.name ?: "",
                        metadata.language ?: "",
                    )
                }
                .also {
                    listener.onAudioTracksUpdated(it)
                }
        }
    }

    /**
     * Track changes go to the receiver as custom messages, not through the media client; the
     * result of sendMessage is ignored.
     */
    fun setActiveAudioTrack(audioTrackId: Long) {
        sendMessage(ChangeAudioTrack(audioTrackId))
    }

    /**
     * A null id asks the receiver to turn subtitles off, as clearState does.
     */
    fun setActiveSubtitleTrack(subtitleTrackId: Long?) {
        sendMessage(ChangeTextTrack(subtitleTrackId))
    }

    fun setSubtitleSize(subtitleSize: SubtitleSize) {
        val subtitleSizeString =
            when (subtitleSize) {
                SubtitleSize.XLarge -> SUBTITLE_SIZE_XLARGE
                SubtitleSize.Large -> SUBTITLE_SIZE_LARGE
                SubtitleSize.Medium -> SUBTITLE_SIZE_MEDIUM
                SubtitleSize.Small -> SUBTITLE_SIZE_SMALL
            }
        sendMessage(ChangeSubtitleSize(subtitleSizeString))
    }

    /**
     * Empty when there is no client, no media info or no track list.
     */
    private fun getMediaTracks(mediaTrackType: Int): List<MediaTrack> =
        castRemoteMediaClient?.mediaInfo?.mediaTracks
            ?.filter { it.type == mediaTrackType } ?: emptyList()

    /**
     * Detaches callbacks first, then clears state; clearState's text track message is sent only if
     * still connected.
     */
    internal fun destroy() {
        enteringBackground()
        clearState()
    }

    /**
     * Includes the session and device ids for logging.
     */
    override fun toString(): String = "Session { id='${googleSession.sessionId}', deviceId='$deviceId' }"
}
