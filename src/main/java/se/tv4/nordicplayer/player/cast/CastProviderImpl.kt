/*
 * Implements CastProvider on top of the cc3 sender. The Sender is built from the application
 * context, and device and connection callbacks update the provider's StateFlows. Each started
 * session is given the single CastSessionListener, which turns receiver events into flows. That
 * listener also writes the provider's private flows for position, duration, casted video and
 * seek/pause capability, so the two share state. Commands such as play, seek and track selection
 * go to the current session and do nothing when there is none.
 */
package se.tv4.nordicplayer.player.cast

import android.app.Activity
import android.content.Context
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import se.tv4.cc3.CastError
import se.tv4.cc3.ISenderListener
import se.tv4.cc3.Options
import se.tv4.cc3.Sender
import se.tv4.cc3.constants.ConnectionStates
import se.tv4.cc3.dto.cc3.AdMarker
import se.tv4.cc3.dto.cc3.CastAssetMetadata
import se.tv4.cc3.dto.cc3.LiveVideoProgress
import se.tv4.cc3.dto.cc3.MediaCastOptions
import se.tv4.cc3.dto.cc3.MediaTrack
import se.tv4.cc3.dto.cc3.MediaTracks
import se.tv4.cc3.dto.cc3.PlaybackCapabilities
import se.tv4.cc3.dto.cc3.PlaybackState
import se.tv4.cc3.dto.cc3.VideoProgress
import se.tv4.cc3.event.sender.ConnectionStateChanged
import se.tv4.cc3.event.sender.DevicesChanged
import se.tv4.cc3.event.sender.SessionStarted
import se.tv4.cc3.session.ISessionListener
import se.tv4.cc3.session.Session
import se.tv4.cc3.session.SessionSeek
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.AdType
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.player.VideoAd
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlaybackCapabilities
import se.tv4.nordicplayer.video.VideoType
import timber.log.Timber

/**
 * The player's [CastProvider] over TV4's cast layer: it creates the cc3 [Sender] (none when Google Cast is not
 * supported on the device), follows its devices, connection state and sessions, and keeps what the receiver
 * reports in [castSessionListener].
 */
class CastProviderImpl(
    context: Context,
    controlsActivityClass: Class<out Activity>? = null,
) : CastProvider, ISenderListener {

    /** What the receiver of the current session reports, as flows. */
    inner class CastSessionListener : ISessionListener {
        /**
         * This is internal rather than private because the provider exposes it as videoProgress.
         * Null means no position is known, either before the first report or after onStartSeek.
         */
        internal val progress = MutableStateFlow<VideoProgress?>(null)
        /**
         * Raw receiver markers in seconds, read only through upcomingAdBreaks, which compares
         * startS × 1000 with the reported position in milliseconds. For example, a marker at 30 s
         * is kept while progress is 25,000 ms, and an endS of 60 becomes a 30-second duration.
         * With no progress, every marker is compared with 0.
         */
        private val adMarkers = MutableStateFlow<List<AdMarker>>(emptyList())

        val assetId = MutableStateFlow<String?>(null)
        val castAssetMetadata = MutableStateFlow<CastAssetMetadata?>(null)
        val playbackState = MutableStateFlow(PlaybackState.IDLE)
        val isPaused = MutableStateFlow(false)
        /**
         * Skips the nulls written by onStartSeek, so collectors see only real positions.
         */
        val videoProgress: Flow<VideoProgress> = progress.filterNotNull()
        val videoAd = MutableStateFlow<VideoAd?>(null)
        val error = MutableStateFlow<PlaybackException?>(null)
        val audioTracks = MutableStateFlow<List<MediaTrack>>(emptyList())
        val subtitles = MutableStateFlow<List<MediaTrack>>(emptyList())
        val selectedAudioLanguage = MutableStateFlow<String?>(null)
        val selectedSubtitleLanguage = MutableStateFlow<String?>(null)
        val videoPlaybackCapabilities = MutableStateFlow<VideoPlaybackCapabilities?>(null)

        /** Ad breaks that start at or after the position the receiver last reported. */
        val upcomingAdBreaks: Flow<List<AdBreakMarker>> = combine(adMarkers, progress) { markers, progress ->
            markers.filter { it.startS * 1000 >= (progress?.progressMs ?: 0L) }
                .map { marker ->
                    AdBreakMarker(ContentTime(marker.startS.seconds), marker.endS?.let { ContentTime((it - marker.startS).seconds) })
                }
        }

        /** A seek has been asked for: the position reported before it no longer holds. */
        fun onStartSeek() {
            // Clearing the value also makes upcomingAdBreaks count from 0, and makes
            // onAdvertisementStarted treat a following ad as a preroll until the receiver reports
            // again.
            progress.value = null
        }

        override fun onAssetIdUpdated(event: String) {
            assetId.value = event
        }

        override fun onCastMetadataUpdated(event: CastAssetMetadata) {
            castAssetMetadata.value = event
            // The asset ID is taken from the metadata's videoId, then its id, then the last
            // onAssetIdUpdated value. With none of them, the metadata is still stored but
            // castedVideo keeps its previous value.
            val assetId = event.videoId ?: event.id ?: assetId.value ?: return
            _castedVideo.value = Video(
                assetId = assetId,
                title = event.title.orEmpty(),
                description = event.description,
                durationS = (event.durationS ?: 0L).toDouble(),
                imageUrl = event.imageUrl,
                isLive = event.isLive == true,
                type = if (event.isChannel()) VideoType.CHANNEL else if (event.isClip == true) VideoType.CLIP else VideoType.DEFAULT,
                seriesTitle = event.seriesTitle,
                episodeNumber = event.episodeNumber,
                seasonNumber = event.seasonNumber,
            )
        }

        override fun onPlaybackStateChanged(event: PlaybackState) {
            playbackState.value = event
            isPaused.value = event == PlaybackState.PAUSED
            // Active track IDs come from the session's remote media client status; no session or
            // status gives an empty list.
            val activeIds = currentSession?.castRemoteMediaClient?.mediaStatus?.activeTrackIds?.toList().orEmpty()
            // When no listed audio track is active, for example before onAudioTracksUpdated has
            // delivered any tracks, the previous language is kept.
            selectedAudioLanguage.value = audioTracks.value.firstOrNull { it.id in activeIds }?.language ?: selectedAudioLanguage.value
        }

        override fun onProgressUpdated(event: VideoProgress) {
            progress.value = event
            // The same report also updates the provider's playbackPosition and contentDuration,
            // not only this listener's flow.
            _playbackPosition.value = ContentTime(event.progressMs.milliseconds)
            _contentDuration.value = ContentTime(event.durationMs.milliseconds)
        }

        override fun onLiveProgressUpdated(event: LiveVideoProgress) {
            // Live progress is folded into an ordinary VideoProgress, passing true and whether the
            // live seekable range is a moving window. Live and on-demand positions then share one
            // path.
            onProgressUpdated(VideoProgress(event.currentTimeMs, event.durationMs, true, event.liveSeekableRange.isMovingWindow))
        }

        override fun onAdvertisementStarted() {
            // A position of 0, or no known position, counts as a preroll, and any later position
            // as a midroll. The ad built here carries no ID and no click-through link.
            val position = if ((progress.value?.progressMs ?: 0L) == 0L) AdPosition.PREROLL else AdPosition.MIDROLL
            videoAd.value = VideoAd(null, position, AdType.DEFAULT, showAdLabel = true, clickThroughUri = null)
        }

        override fun onAdvertisementEnded() {
            videoAd.value = null
        }

        override fun onAdMarkersChanged(event: List<AdMarker>) {
            adMarkers.value = event
        }

        override fun onAudioTracksUpdated(event: List<MediaTrack>) {
            audioTracks.value = event
        }

        override fun onSubtitlesUpdated(event: List<MediaTrack>) {
            subtitles.value = event
            // The selected subtitle language comes from the session's first active text track, or
            // is null when none is active.
            selectedSubtitleLanguage.value = currentSession?.currentMediaTracks?.activeTextTracks?.firstOrNull()?.language
        }

        override fun onPlaybackCapabilitiesChanged(event: PlaybackCapabilities) {
            videoPlaybackCapabilities.value =
                VideoPlaybackCapabilities(event.canPause, event.canSeek, event.canSkipAds, event.canStreamSwitch)
            // The provider's canSeek and canPause mirror the receiver's capabilities; both start
            // as true until the first report.
            _canSeek.value = event.canSeek
            _canPause.value = event.canPause
        }

        override fun onCastError(castError: CastError) {
            // castErrorReason is preferred, falling back to castErrorType; every cast error is
            // reported as fatal with the cast error code.
            error.value = PlaybackException(
                message = castError.castErrorReason ?: castError.castErrorType,
                category = ErrorCategory.FATAL_ERROR,
                code = PlaybackException.CODE_CAST,
            )
        }
    }

    /**
     * When Sender.isSupported rejects the options, sender stays null. Every session command below
     * then does nothing, and connect and disconnect return false.
     */
    private val sender: Sender? = Options(context.applicationContext, controlsActivityClass).let { options ->
        if (Sender.isSupported(options)) Sender(options, this) else null
    }

    /**
     * This must be initialised before isPaused and videoProgress below, which read its flows
     * during construction.
     */
    val castSessionListener = CastSessionListener()

    /** The cc3 session of the connected receiver, if any. */
    val currentSession: Session?
        get() = sender?.session

    private val _castDevices = MutableStateFlow<List<CastDevice>>(emptyList())
    override val castDevices: StateFlow<List<CastDevice>> = _castDevices

    private val _castingDevice = MutableStateFlow<CastDevice?>(null)
    override val castingDevice: StateFlow<CastDevice?> = _castingDevice

    private val _connectionState = MutableStateFlow(CastConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<CastConnectionState> = _connectionState

    private val _playbackPosition = MutableStateFlow<ContentTime?>(null)
    override val playbackPosition: StateFlow<ContentTime?> = _playbackPosition

    private val _contentDuration = MutableStateFlow<ContentTime?>(null)
    override val contentDuration: StateFlow<ContentTime?> = _contentDuration

    override val isPaused: StateFlow<Boolean> = castSessionListener.isPaused

    private val _castedVideo = MutableStateFlow<Video?>(null)
    override val castedVideo: StateFlow<Video?> = _castedVideo

    private val _soundVolume = MutableStateFlow(1.0f)
    override val soundVolume: StateFlow<Float> = _soundVolume

    override val adImmunityRemaining: StateFlow<Long?> = MutableStateFlow(null)

    override val videoProgress: StateFlow<VideoProgress?> = castSessionListener.progress

    /**
     * The mini controller is wanted only while connected and once receiver metadata has produced a
     * casted video.
     */
    override val shouldShowCastMiniController: Flow<Boolean> =
        combine(connectionState, castedVideo) { state, video -> state == CastConnectionState.CONNECTED && video != null }

    private val _canSeek = MutableStateFlow(true)
    override val canSeek: StateFlow<Boolean> = _canSeek

    private val _canPause = MutableStateFlow(true)
    override val canPause: StateFlow<Boolean> = _canPause

    override val subtitleTracks: MediaTracks?
        get() = currentSession?.currentMediaTracks

    override val streamSwitchType: StreamSwitchType
        get() = if (videoProgress.value?.let { it.isLiveVideo && it.offsetMs < LIVE_EDGE_MS } == true) {
            StreamSwitchType.LIVE
        } else {
            StreamSwitchType.ORIGIN
        }

    override val isLive: Boolean
        get() = currentSession?.isLive == true || castSessionListener.castAssetMetadata.value?.isLive == true

    init {
        // With no sender both calls are skipped, and the provider stays DISCONNECTED with an empty
        // device list.
        sender?.addListener(this)
        sender?.enteringForeground()
    }

    override fun onDevicesChanged(event: DevicesChanged) {
        // A device is marked connected only when it is the sender's current device and a session
        // exists.
        _castDevices.value = event.devices.map { CastDevice(it == sender?.device && currentSession != null, it) }
    }

    override fun onConnectionStateChanged(event: ConnectionStateChanged) {
        Timber.d("Cast connection state ${event.connectionState}")
        _connectionState.value = when (event.connectionState) {
            ConnectionStates.Connected -> CastConnectionState.CONNECTED
            ConnectionStates.Connecting -> CastConnectionState.CONNECTING
            ConnectionStates.Disconnected -> CastConnectionState.DISCONNECTED
            ConnectionStates.Disconnecting -> CastConnectionState.DISCONNECTING
        }
        // The casting device is set only on Connected and is cleared to null on every other state.
        _castingDevice.value = sender?.device?.takeIf { event.connectionState == ConnectionStates.Connected }?.let { CastDevice(true, it) }
    }

    override fun onSessionStarted(event: SessionStarted) {
        // The session's volume, a Double, seeds soundVolume. Every started session gets the same
        // listener instance, so its flows carry over from one session to the next without being
        // reset.
        _soundVolume.value = event.session.volume.toFloat()
        event.session.addListener(castSessionListener)
    }

    override fun cast(mediaCastOptions: MediaCastOptions) {
        // A previous error is cleared before casting, even when there is no session to cast to.
        castSessionListener.error.value = null
        currentSession?.cast(mediaCastOptions)
    }

    override fun play() {
        currentSession?.play()
    }

    override fun pause() {
        currentSession?.pause()
    }

    override suspend fun seek(positionMs: Long) {
        currentSession?.seek(SessionSeek.Position(positionMs))
    }

    override suspend fun seek(positionMs: Long, seekPoint: SeekPoint) {
        // For SeekPoint.LIVE, positionMs is ignored and the session is asked to seek to live.
        currentSession?.seek(if (seekPoint == SeekPoint.LIVE) SessionSeek.Live else SessionSeek.Position(positionMs))
    }

    override fun connect(device: CastDevice): Boolean = sender?.connect(device.device) ?: false

    override fun disconnect(stopCasting: Boolean): Boolean = sender?.disconnect(stopCasting) ?: false

    /**
     * The asset ID is the one the receiver last reported; it stays set after a disconnect, but the
     * connection check then makes this false.
     */
    override fun isCasting(assetId: String): Boolean =
        connectionState.value == CastConnectionState.CONNECTED && castSessionListener.assetId.value == assetId

    override fun endSession() {
        // This delegates to disconnect, so it too does nothing without a sender.
        disconnect(stopCasting = false)
    }

    override fun setSoundVolume(volume: Float) {
        // The local flow is updated at once, without waiting for the receiver, and even when no
        // session exists.
        currentSession?.volume = volume.toDouble()
        _soundVolume.value = volume
    }

    override fun setSubtitleTrack(trackId: Long?) {
        currentSession?.setActiveSubtitleTrack(trackId)
    }

    override fun setAudioTrack(trackId: Long) {
        currentSession?.setActiveAudioTrack(trackId)
    }

    override fun setSubtitleSize(subtitleSize: SubtitleSize) {
        currentSession?.setSubtitleSize(subtitleSize)
    }

    private companion object {
        /**
         * 60,000 ms is one minute: the offsetMs limit below which streamSwitchType treats live
         * progress as at the live edge.
         */
        private const val LIVE_EDGE_MS = 60000L
    }
}
