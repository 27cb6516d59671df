/*
 * Mirrors a remote cast session as a Player: most state flows are derived from the cast provider
 * and its session listener and turned into StateFlows with stateIn or the combine helpers, all
 * running in one lifecycle-bound coroutine scope. Commands such as play, pause, seek, track
 * selection and volume go to castProvider, and local flows such as _video, _isPaused,
 * _languageTracks and seekOngoingToPosition are updated at the same time so observers see the
 * change before the receiver reports back. Starting an asset loads a VideoPlayback through the
 * video service, then builds MediaCastOptions and casts it, unless the same asset is already
 * casting without an error. extractPlaybackState turns the current position and selections into
 * resume options.
 */
package se.tv4.nordicplayer.player.cast

import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Instant
import se.tv4.cc3.dto.cc3.MediaCastOptions
import se.tv4.cc3.dto.cc3.MediaTrack
import se.tv4.cc3.dto.cc3.PlaybackState as CastPlaybackState
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.player.AspectRatio
import se.tv4.nordicplayer.player.OfflineFallbackData
import se.tv4.nordicplayer.player.PauseAd
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.player.PreloadState
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.player.VideoAd
import se.tv4.nordicplayer.player.handleError
import se.tv4.nordicplayer.player.loadVideoPlaybackWithAuthRetry
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.state.DisclaimerMarker
import se.tv4.nordicplayer.state.EndCreditsState
import se.tv4.nordicplayer.state.LanguageRole
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.state.SubtitlesOff
import se.tv4.nordicplayer.util.DestroyableLifecycleWrapper
import se.tv4.nordicplayer.util.combine
import se.tv4.nordicplayer.util.combine3
import se.tv4.nordicplayer.util.combine4
import se.tv4.nordicplayer.util.mergePrioritizeNonNull
import se.tv4.nordicplayer.util.secondsToMillis
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.isActive
import se.tv4.nordicplayer.video.ms
import se.tv4.nordicplayer.video.plus
import timber.log.Timber

/**
 * Holds and controls the state of a casted video
 *
 * @property videoService service used to retrieve information about the video
 * @property playerConfig configuration for the [Player] instance
 * @property playerInit initialization data for the [Player] instance
 * @property clientConfig a class containing config properties that could differ depending on whatever client is using the player
 * @property coroutineScope lifecycle scope that this [Player] is bound to
 */
class CastPlayer(
    internal val castProvider: CastProviderImpl,
    override val playerConfig: PlayerConfig,
    override val clientConfig: ClientConfig,
    clientAuthentication: ClientAuthentication,
    consentStringProvider: () -> String,
    isActivityFinishing: () -> Boolean,
    parentLifecycle: Lifecycle,
    override val videoService: VideoService,
    basePlaybackOptions: PlaybackOptions,
) : Player {
    /**
     * Snapshot of the four session flows in the order selected audio, selected subtitle, audio
     * tracks, subtitle tracks, matching the argument order of the combine4 call below so
     * ::LanguageState can be passed directly.
     */
    internal data class LanguageState(
        val activeAudioLanguage: String?,
        val activeSubtitleLanguage: String?,
        val availableAudioTracks: List<MediaTrack>,
        val availableSubtitles: List<MediaTrack>
    )

    /**
     * Built from the constructor arguments so startAsset and startWithValidManifest can reach the
     * consent string provider and the refresh token through one object.
     */
    override val playerInit = PlayerInit(
        playerConfig,
        clientConfig,
        clientAuthentication,
        consentStringProvider,
        isActivityFinishing
    )

    /**
     * Constant true; no code path in this class changes it.
     */
    override val isCasting = true

    /**
     * Last target in milliseconds handed to executeSeek; it is written there on every executed
     * seek and never reset by this class.
     */
    internal var seekToPosition: Long = 0

    /**
     * Starts from the client's current access token; its current token is sent to the receiver in
     * MediaCastOptions, and the handler is passed to loadVideoPlaybackWithAuthRetry, with
     * CastPlayerUserSessionHandlerClosure given as refreshAccessToken.
     */
    internal val userSessionHandler = UserSessionHandler(
        initialAccessToken = clientAuthentication.currentAccessToken,
        refreshAccessToken = CastPlayerUserSessionHandlerClosure(clientAuthentication)
    )

    /**
     * The wrapper gives this player its own lifecycle tied to parentLifecycle, and every launch
     * and stateIn below uses the coroutine scope of that lifecycle, so the collectors live only as
     * long as it does.
     */
    private val lifecycleWrapper = DestroyableLifecycleWrapper(parentLifecycle = parentLifecycle)
    private val lifecycle: Lifecycle = lifecycleWrapper.lifecycle
    private val coroutineScope = lifecycle.coroutineScope

    /**
     * Cached once for the property initialisers below; some init blocks still read
     * castProvider.castSessionListener directly.
     */
    private val castSessionListener = castProvider.castSessionListener


    override val videoAd: StateFlow<VideoAd?> = castSessionListener.videoAd

    /**
     * Single holder of the current PlayVideo: set by the start paths, by an asset arriving from
     * the receiver, and by START and LIVE seek points, and set to null by destroy().
     */
    internal val _video = MutableStateFlow<PlayVideo?>(null)
    override val video: StateFlow<PlayVideo?> = _video

    init {
        // collectLatest means only the newest receiver asset is applied if several arrive quickly;
        // the VideoPlayback built here has no ad breaks, no end credits position and the
        // CAST_EMPTY_MANIFEST URL, which extractPlaybackState later strips.
        coroutineScope.launch {
            // A video the receiver plays that this player did not start (e.g. a session joined from elsewhere)
            castProvider.castedVideo.filterNotNull()
                .filter { casted -> _video.value?.videoPlayback?.video?.assetId != casted.assetId }
                .collectLatest { casted ->
                    _video.value = PlayVideo(
                        VideoPlayback(null, casted, StreamProtocolType.DASH, CAST_EMPTY_MANIFEST, adBreaks = emptyList(), endCreditsPosition = null),
                        basePlaybackOptions,
                    )
                }
        }
    }

    /**
     * The closure maps receiver states to Player states; Eagerly starts collection at once so
     * value is current even without subscribers, and UNINITIALISED holds until the first session
     * state arrives.
     */
    override val playbackState: StateFlow<PlaybackState> =
        CastPlayerSpecialInlinedMapClosure(castSessionListener.playbackState)
            .stateIn(
                scope = coroutineScope,
                started = SharingStarted.Eagerly,
                initialValue = PlaybackState.UNINITIALISED
            )

    /**
     * Constant false; seek progress is exposed through seekOngoingToPosition and playbackPosition
     * instead.
     */
    override val isSeeking: StateFlow<Boolean> = MutableStateFlow(false)

    private val _error = MutableStateFlow<PlaybackException?>(null)
    /**
     * Merges errors set locally by handlePlaybackError, and cleared in startWithValidManifest,
     * with errors reported by the session listener, starting at null.
     */
    override val error: StateFlow<PlaybackException?> =
        _error.mergePrioritizeNonNull(castSessionListener.error, coroutineScope, null)

    /**
     * No replay, so only collectors active at emission time see recoverable errors; up to ten are
     * buffered and the oldest is dropped instead of suspending the emitter. This class itself
     * never emits to it.
     */
    private val _recoverableError = MutableSharedFlow<PlaybackException>(
        replay = 0,
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val recoverableError: Flow<PlaybackException> = _recoverableError

    override val isRenderingVideo: StateFlow<Boolean> = MutableStateFlow(true)

    /**
     * _languageTracks is written by the session collector and by the select methods; _subtitleSize
     * is kept separately and merged into languageTracks by CastPlayerLanguageTracksClosure.
     */
    private val _subtitleSize = MutableStateFlow<SubtitleSize?>(null)
    internal val _languageTracks = MutableStateFlow<LanguageTracks?>(null)

    override val languageTracks: StateFlow<LanguageTracks?> = _languageTracks.combine(
        _subtitleSize,
        coroutineScope,
        null,
        transform = CastPlayerLanguageTracksClosure()
    )

    /**
     * User choices; getCurrentAudioLanguage and getCurrentSubtitleLanguage prefer these over the
     * languages in the options the video was started with.
     */
    private val _preferredSubtitleLanguage = MutableStateFlow<LanguageTrack?>(null)
    override val preferredSubtitleLanguage: StateFlow<LanguageTrack?> =
        _preferredSubtitleLanguage

    private val _preferredAudioLanguage = MutableStateFlow<LanguageTrack?>(null)
    override val preferredAudioLanguage: StateFlow<LanguageTrack?> = _preferredAudioLanguage

    /**
     * Never written by this class, so it stays null.
     */
    override val bitrateEstimate = MutableStateFlow<Long?>(null)

    override val isSwitchingStream: StateFlow<Boolean> = MutableStateFlow(false)

    init {
        // combine4 starts from null, so filterNotNull waits until a LanguageState has been built
        // from all four session flows.
        coroutineScope.launch {
            castProvider.castSessionListener.selectedAudioLanguage.combine4(
                castProvider.castSessionListener.selectedSubtitleLanguage,
                castProvider.castSessionListener.audioTracks,
                castProvider.castSessionListener.subtitles,
                coroutineScope,
                null,
                ::LanguageState
            ).filterNotNull().collectLatest { state ->
                fun MediaTrack.toLanguageTrack() = LanguageTrack(getSanitizeLanguageCode(language), id)
                // Codes are sanitised so a receiver reporting nb yields no, the same form used by
                // the selection lookup below; the track id is copied from the MediaTrack.
                val audioLanguages = state.availableAudioTracks.map { it.toLanguageTrack() }
                val subtitleLanguages = state.availableSubtitles.map { it.toLanguageTrack() }
                // Selection is matched by sanitised language code, so if two tracks share a code
                // the first in the list wins and a code with no matching track gives null; for
                // example active audio nb with tracks sv and no selects the no track.
                _languageTracks.value = LanguageTracks(
                    audioLanguages = audioLanguages,
                    subtitleLanguages = subtitleLanguages,
                    selectedAudioLanguage = audioLanguages.firstOrNull { it.languageCode == getSanitizeLanguageCode(state.activeAudioLanguage) },
                    selectedSubtitleLanguage = subtitleLanguages.firstOrNull { it.languageCode == getSanitizeLanguageCode(state.activeSubtitleLanguage) },
                )
            }
        }
    }

    /**
     * Target of a pending or just-executed seek in milliseconds, combined with the receiver
     * position in playbackPosition; set by a delayed seek and by executeSeek.
     */
    internal val seekOngoingToPosition = MutableStateFlow<Long?>(null)

    /**
     * Lazily means the combination only starts on first collection, unlike most flows here, so
     * value stays null until then; extractPlaybackState reads value and returns the PlayVideo
     * unchanged while it is null.
     */
    override val playbackPosition: StateFlow<ContentTime?> = castProvider.playbackPosition.combine(
        seekOngoingToPosition,
        coroutineScope,
        null,
        SharingStarted.Lazily,
        CastPlayerPlaybackPositionClosure()
    )

    override val contentDuration: StateFlow<ContentTime?> = castProvider.contentDuration

    /**
     * Derived from both the receiver's asset metadata and the local video, starting at false.
     */
    override val isLive: StateFlow<Boolean> = castSessionListener.castAssetMetadata.combine(
        video,
        coroutineScope,
        false,
        transform = CastPlayerIsLiveClosure()
    )

    /**
     * Uses only non-null progress updates from the provider, so it stays false until the first one
     * arrives.
     */
    override val isAtLiveEdge: StateFlow<Boolean> =
        CastPlayerSpecialInlinedMapClosure2(castProvider.videoProgress.filterNotNull())
            .stateIn(
                scope = coroutineScope,
                started = SharingStarted.Eagerly,
                initialValue = false,
            )

    /**
     * canStartLiveFromBeginning below reads this flow, so it must stay declared first; Kotlin runs
     * property initialisers in order and an earlier reference would see an uninitialised value.
     */
    override val canSeekToLive: StateFlow<Boolean> = castSessionListener.castAssetMetadata.combine3(
        video,
        castProvider.canSeek,
        coroutineScope,
        false,
        transform = CastPlayerCanSeekToLiveClosure()
    )

    override val canStartLiveFromBeginning: StateFlow<Boolean> = castSessionListener.castAssetMetadata.combine3(
        video,
        canSeekToLive,
        coroutineScope,
        false,
        transform = CastPlayerCanStartLiveFromBeginningClosure()
    )

    /**
     * Markers the user has skipped; skipActiveMarker only appends, and this class never clears the
     * list, so it persists for the player's lifetime.
     */
    private val _skippedMarkers = MutableStateFlow<List<SkippableMarker>>(emptyList())
    /**
     * The first marker of the current video that isActive accepts for the current position and
     * skipped list becomes active; when several overlap, list order decides.
     */
    override val activeSkippableMarker: StateFlow<SkippableMarker?> = combine(
        CastPlayerSpecialInlinedMapClosure3(video),
        playbackPosition,
        _skippedMarkers,
    ) { markers, position, skipped -> markers.firstOrNull { it.isActive(position, skipped) } }
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = null
        )

    /**
     * Not fed from the receiver; these constant flows keep their initial values for the player's
     * lifetime.
     */
    override val activeDisclaimerMarker: StateFlow<DisclaimerMarker?> =
        MutableStateFlow(null)

    override val playbackRealTimeMsEpoch: StateFlow<Long?> = MutableStateFlow(null)

    /**
     * Mapped from the session listener's progress, unlike isAtLiveEdge which uses the provider's;
     * null until the first mapped value.
     */
    override val playbackLiveOffsetMs: StateFlow<Long?> =
        CastPlayerSpecialInlinedMapClosure4(castSessionListener.videoProgress)
            .stateIn(
                scope = coroutineScope,
                started = SharingStarted.Eagerly,
                initialValue = null
            )

    override val liveWindowStart: StateFlow<Instant?> = MutableStateFlow(null)

    /**
     * Set immediately by pause() and play(), then overwritten by whatever the session reports
     * through the collector below.
     */
    internal val _isPaused = MutableStateFlow(false)
    override val isPaused: StateFlow<Boolean> = _isPaused

    init {
        coroutineScope.launch {
            // Each reported paused state is copied over the local flag, so a local pause or play
            // is replaced by the receiver's next report.
            castSessionListener.isPaused.collectLatest { _isPaused.value = it }
        }
    }

    override val endCreditsState: StateFlow<EndCreditsState> =
        MutableStateFlow(EndCreditsState.END_CREDITS_NOT_STARTED)

    /**
     * Depends on isLive, which therefore must be initialised above this declaration.
     */
    override val upcomingAdBreaks: StateFlow<List<AdBreakMarker>> = castSessionListener.upcomingAdBreaks.combine(
        isLive,
        coroutineScope,
        emptyList(),
        transform = CastPlayerUpcomingAdBreaksClosure()
    )

    /**
     * Both capability flags start false, so pause and ad skipping report unavailable until the
     * receiver sends capabilities.
     */
    override val canPause: StateFlow<Boolean> =
        CastPlayerSpecialInlinedMapClosure5(castSessionListener.videoPlaybackCapabilities)
            .stateIn(
                scope = coroutineScope,
                started = SharingStarted.Eagerly,
                initialValue = false
            )

    override val canSkipAds: StateFlow<Boolean> =
        CastPlayerSpecialInlinedMapClosure6(castSessionListener.videoPlaybackCapabilities)
            .stateIn(
                scope = coroutineScope,
                started = SharingStarted.Eagerly,
                initialValue = false
            )

    /**
     * Combines receiver seekability with the current ad and the ad-skip capability; videoAd and
     * canSkipAds must already be initialised above.
     */
    override val canSeek: StateFlow<Boolean> = castProvider.canSeek.combine3(
        videoAd,
        canSkipAds,
        coroutineScope,
        false,
        transform = CastPlayerCanSeekClosure()
    )

    override val pauseAd: StateFlow<PauseAd?> = MutableStateFlow(null)

    override val adImmunityRemainingMs: StateFlow<Long?> = MutableStateFlow(null)

    /**
     * Ten buffer slots with DROP_OLDEST make tryEmit succeed without suspending; with no
     * subscriber the emitted actions are discarded.
     */
    internal val _playbackAction = MutableSharedFlow<PlaybackAction>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val playbackAction: Flow<PlaybackAction> = _playbackAction

    init {
        coroutineScope.launch {
            // Receiver PLAYING and PAUSED become Resume and Pause actions; buffering, loading and
            // every other state emit nothing.
            castSessionListener.playbackState.collectLatest { state ->
                when (state) {
                    CastPlaybackState.PLAYING -> _playbackAction.tryEmit(PlaybackAction.Resume)
                    CastPlaybackState.PAUSED -> _playbackAction.tryEmit(PlaybackAction.Pause)
                    else -> Unit
                }
            }
        }
    }

    override val playbackSpeed: StateFlow<Float> = MutableStateFlow(1.0f)
    override val videoLoopIndex: StateFlow<Int> = MutableStateFlow(0)
    override val frameRate: StateFlow<Float?> = MutableStateFlow(null)

    private val _isPip = MutableStateFlow(false)
    override val isPip: StateFlow<Boolean> = _isPip

    /**
     * Null volumes from the provider are skipped, so the last known value, initially 1.0, remains.
     */
    override val audioVolume: StateFlow<Float> = castProvider.soundVolume
        .filterNotNull()
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = 1.0f
        )

    override val aspectRatio: StateFlow<AspectRatio?> = MutableStateFlow(null)

    /**
     * Preloading does nothing while casting, consistent with preload() returning Unit.
     */
    override val preloadState: Flow<PreloadState> = flowOf(PreloadState.NoPreload)

    override val stateDumpForLogging: Map<String, String> = emptyMap()

    /**
     * Set to true only by destroy().
     */
    override var isDestroyed = false

    override fun handlePipChanged(isPip: Boolean) {
        _isPip.value = isPip
    }

    override fun skipActiveMarker() {
        // The marker is appended to _skippedMarkers before the seek, so activeSkippableMarker
        // already has it in the skipped list when new positions arrive; the seek target is start
        // plus duration, the marker's end.
        activeSkippableMarker.value?.let { marker ->

            _skippedMarkers.update { markers ->
                markers + marker
            }

            seek(
                marker.startTime.value + marker.duration.value
            )
        }
    }

    internal fun getCurrentAudioLanguage(): String? {
        // User choice wins over the start language; null when neither exists.
        return _preferredAudioLanguage.value?.languageCode ?: _video.value?.playbackOptions?.audioLanguage
    }

    internal fun getCurrentSubtitleLanguage(): String? {
        return _preferredSubtitleLanguage.value?.languageCode ?: _video.value?.playbackOptions?.subtitleLanguage
    }

    /**
     * Pause video playback.
     *
     * @param updatePausedState Set paused state to true.
     */
    override fun pause(updatePausedState: Boolean) {
        Timber.d("pause()")
        // With updatePausedState false only the receiver is told to pause and the local flag is
        // left to the session collector.
        if (updatePausedState) {
            _isPaused.value = true
        }
        castProvider.pause()
    }

    /**
     * Start or resume video playback
     */
    override fun play() {
        Timber.d("play()")
        // Local flag first so observers react before the receiver confirms.
        _isPaused.value = false
        castProvider.play()
    }

    /**
     * Seek playback to a specified time
     *
     * @param position time to seek to
     * @param delayBeforeSeekingMs how long to wait before seeking
     */
    override fun seek(position: Duration, delayBeforeSeekingMs: Long?) {
        // Any pending delayed seek is cancelled first, so only the most recent seek request takes
        // effect.
        ongoingDelayedSeekJob?.cancel()
        val ms = position.ms
        if (delayBeforeSeekingMs == null) {
            executeSeek(ms)
        } else {
            // With a delay the target is published at once, so playbackPosition can combine it
            // during the wait; the job is stored so a later seek can cancel it.
            seekOngoingToPosition.value = ms
            ongoingDelayedSeekJob = coroutineScope.launch(
                block = CastPlayerSeekClosure(delayBeforeSeekingMs, this, ms)
            )
        }
    }

    /**
     * Delayed-seek coroutine started by seek(position, delay); every seek path cancels it before
     * acting.
     */
    private var ongoingDelayedSeekJob: Job? = null

    /**
     * Execute a seek operation immediately.
     *
     * @param ms Position to seek to in milliseconds
     * @param seekPoint Handle special seek points such as for example seeking to Live or Start
     */
    internal fun executeSeek(ms: Long, seekPoint: SeekPoint? = null) {
        // Cancelled here too, so direct calls from seek(seekPoint) override a pending delayed
        // seek.
        ongoingDelayedSeekJob?.cancel()
        // Both values are stored before the launched block runs, so the target is visible in
        // playbackPosition right away.
        seekToPosition = ms
        seekOngoingToPosition.value = ms
        coroutineScope.launch(
            block = CastPlayerExecuteSeekClosure(seekPoint, this, ms)
        )
    }

    /**
     * Seek playback to a specified seek point, for example Live or Start
     *
     * @param seekPoint Handle special seek points such as for example seeking to Live or Start
     */
    override fun seek(seekPoint: SeekPoint) {
        ongoingDelayedSeekJob?.cancel()
        // Captured before _video is replaced, so the emitted action uses the video as it was when
        // the seek was requested.
        val currentVideo = video.value
        // The listener is told a seek starts before any local state changes.
        castSessionListener.onStartSeek()
        when (seekPoint) {
            SeekPoint.START -> {
                _video.value?.let { playVideo ->
                    _video.value = playVideo.copy(playbackOptions = playVideo.playbackOptions.getStartover())
                }
                // Seeks to 1 ms with no seek point, unlike LIVE; the action carries an empty
                // sessionId and is only emitted when a video is loaded.
                executeSeek(
                    ms = 1,
                )
                if (currentVideo != null) {
                    _playbackAction.tryEmit(
                        PlaybackAction.SeekToStart(
                            assetId = currentVideo.videoPlayback.video.assetId,
                            sessionId = "",
                        )
                    )
                }
            }
            SeekPoint.LIVE -> {
                _video.value?.let { playVideo ->
                    _video.value = playVideo.copy(playbackOptions = playVideo.playbackOptions.getLiveStream())
                }
                // Target is the content duration in milliseconds, floored at 0; with no known
                // duration it seeks to 0, and for example a duration of 3 600 000 ms seeks there
                // with SeekPoint.LIVE passed along.
                executeSeek(
                    ms = (contentDuration.value?.ms ?: 0).coerceAtLeast(0),
                    seekPoint = SeekPoint.LIVE,
                )
                if (currentVideo != null) {
                    _playbackAction.tryEmit(
                        PlaybackAction.SeekToLive(
                            assetId = currentVideo.videoPlayback.video.assetId,
                            positionMs = contentDuration.value?.ms ?: 0,
                            sessionId = "",
                        )
                    )
                }
            }
        }
    }

    /**
     * Seek playback to a specified time
     *
     * @param time epoch to seek to
     */
    override fun seekToLiveTime(time: Instant) {
        // Not implemented yet
    }

    /**
     * Update the currently chosen audio language
     * @param languageTrack an available language that is available, null should be used if no
     * preference needs to be set, for example turning off subtitles entirely
     */
    override fun selectAudioLanguage(languageTrack: LanguageTrack) {
        // Preference stored, local selection updated at once, then the receiver is asked to switch
        // by track id; if _languageTracks is still null it stays null.
        _preferredAudioLanguage.value = languageTrack
        _languageTracks.value = _languageTracks.value?.copy(selectedAudioLanguage = languageTrack)
        languageTrack?.trackId?.let { castProvider.setAudioTrack(it) }
    }

    /**
     * Update the currently chosen subtitle language
     * @param languageTrack an available language that is available, null should be used if no
     * preference needs to be set, for example turning off subtitles entirely
     */
    override fun selectSubtitleLanguage(languageTrack: LanguageTrack) {
        _preferredSubtitleLanguage.value = languageTrack ?: SubtitlesOff
        // The local selection is looked up by language code among known subtitle tracks, so a code
        // not in the list leaves nothing selected locally, while the track id sent to the receiver
        // still comes from the argument.
        _languageTracks.value = _languageTracks.value?.copy(
            selectedSubtitleLanguage = _languageTracks.value?.subtitleLanguages?.firstOrNull { it.languageCode == languageTrack?.languageCode }
        )
        castProvider.setSubtitleTrack(trackId = languageTrack?.trackId)
    }

    override fun selectSubtitleSize(subtitleSize: SubtitleSize) {
        // Receiver first, then the local flow that feeds languageTracks and extractPlaybackState.
        castProvider.setSubtitleSize(subtitleSize)
        _subtitleSize.value = subtitleSize
    }

    /**
     * Update the playback speed
     */
    override fun setPlaybackSpeed(speed: Float) {
        // Not supported for casting
    }

    /**
     *
     * Update the volume of audio for video output
     * @param volume float value between 0 and 1
     */
    override fun setAudioVolume(volume: Float) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0; audioVolume only changes when
        // the provider reports the new value.
        castProvider.setSoundVolume(volume.coerceIn(minimumValue = 0.0f, maximumValue = 1.0f))
    }

    /**
     * Handles playback errors
     *
     * @param exception exception from loaded video
     */
    override fun handlePlaybackError(exception: PlaybackException) {
        // Feeds the merged error flow; a non-null value also makes the next startWithValidManifest
        // cast again instead of taking the already-casting shortcut.
        _error.value = exception
    }

    /**
     * Start playback of a [VideoPlayback].
     *
     * @param assetId The assetId of the video.
     * @param playbackOptions Specifies requirements on streaming params or behaviour.
     * @param overrideStreamingProtocol Specifies a specific streaming protocol for the asset
     * @param offlineFallbackData fallback action to take if error occurs
     */
    override suspend fun startAsset(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String?,
        offlineFallbackData: OfflineFallbackData?,
    ) {
        val videoPlayback = try {
            // hasInternet is passed as true unconditionally; any exception from loading goes to
            // handleError and nothing is cast.
            loadVideoPlaybackWithAuthRetry(
                assetId = assetId,
                hasInternet = true,
                overrideStreamingProtocol = overrideStreamingProtocol,
                videoService = videoService,
                userSessionHandler = userSessionHandler,
                offlineFallbackData = offlineFallbackData,
                consentString = playerInit.consentStringProvider,
            )
        } catch (exception: Exception) {
            handleError(
                assetId = assetId,
                exception = exception,
            )
            return
        }
        startWithValidManifest(videoPlayback, playbackOptions)
    }

    /**
     * Start playback of a [VideoPlayback].
     *
     * @param videoPlayback The video playback to start.
     * @param playbackOptions Specifies requirements on streaming params or behaviour.
     */
    override suspend fun start(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions
    ) {
        startWithValidManifest(videoPlayback, playbackOptions)
    }

    /**
     * Start preload playback of a [VideoPlayback].
     *
     * @param assetId The video playback to start.
     * @param playbackOptions Specifies requirements on streaming params or behaviour.
     * @param overrideStreamingProtocol Specifies a specific streaming protocol for the asset
     */
    override suspend fun preload(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String?,
    ) = Unit

    /**
     * forceReloadStream defaults to the options' flag but callers may override it.
     */
    private fun startWithValidManifest(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
        forceReloadStream: Boolean = playbackOptions.forceReloadStream,
    ) {
        Timber.d(
            "Start: ${forceReloadStream}, ${playbackOptions.usedStreamSwitchType} - ${castProvider.streamSwitchType} playing ${castProvider.castSessionListener.assetId.value} starting ${videoPlayback.video.assetId} is same ${castProvider.castSessionListener.assetId.value == videoPlayback.video.assetId}"
        )

        // Shortcut when the receiver already casts this asset and no error is pending: only the
        // local PlayVideo is replaced, recording the provider's stream switch type, and nothing is
        // sent, so a start call for the asset already playing does not restart it.
        if (!forceReloadStream && castProvider.isCasting(videoPlayback.video.assetId) && _error.value == null) {
            _video.value = PlayVideo(videoPlayback, playbackOptions.copy(usedStreamSwitchType = castProvider.streamSwitchType))
            return
        }

        // Cleared before a real cast so both the merged error flow and the shortcut check start
        // fresh.
        _error.value = null
        Timber.d("Starting video ${videoPlayback.video.assetId} with options $playbackOptions")

        _video.value = PlayVideo(videoPlayback, playbackOptions)

        // Seekable duration wins; otherwise the video's durationS is converted with
        // secondsToMillis.
        val durationMs =
            videoPlayback.seekableDurationMs?.ms
                ?: videoPlayback.video.durationS.secondsToMillis

        // startTimeMs is null when starting at the live edge; tokens and the consent string are
        // read at this moment, so the receiver gets the values current at cast time.
        val castOptions = MediaCastOptions(
            assetId = videoPlayback.video.assetId,
            audioLanguage = playbackOptions.audioLanguage,
            subtitleLanguage = playbackOptions.subtitleLanguage,
            imageUrl = videoPlayback.video.imageUrl ?: "",
            startTimeMs = playbackOptions.startPosition.ms.takeUnless { playbackOptions.startAtLiveEdge },
            durationMs = durationMs,
            shouldAutoPlay = !playbackOptions.startPaused,
            title = videoPlayback.video.castedTitle,
            subtitle = videoPlayback.video.castedSubtitle,
            description = videoPlayback.video.description ?: "",
            accessToken = userSessionHandler.currentAccessToken?.value,
            refreshToken = playerInit.clientAuthentication.refreshToken,
            gdprConsentString = playerInit.consentStringProvider(),
            initialAdImmunityMs = playbackOptions.initialAdImmunityMs,
            userAdvertisingId = this@CastPlayer.clientConfig.userAdvertisingId,
            isLive = videoPlayback.video.isLive,
            adBreaks = videoPlayback.adBreaks,
            skippableMarkers = videoPlayback.skippableMarkers,
        )

        castProvider.cast(castOptions)

        // Applied only when the options carry a size; otherwise the previous _subtitleSize
        // remains.
        playbackOptions.subtitleSize?.let { size ->
            selectSubtitleSize(size)
        }
    }

    /**
     * Generates the [PlayVideo]. for persisted player states
     *
     * @return PlayVideo or null if [video] is null
     */
    override fun extractPlaybackState(): PlayVideo? {
        // Returns null without a video and the unchanged PlayVideo when no position is known yet.
        return _video.value?.let { playVideo ->
            playbackPosition.value?.let { currentPosition ->
                val streamSwitchType =
                    if (isAtLiveEdge.value) {
                        StreamSwitchType.LIVE
                    } else if (currentPosition.ms <= STREAM_START_THRESHOLD_MS) {
                        StreamSwitchType.START
                    } else {
                        StreamSwitchType.ORIGIN
                    }
                // Subtitle role is fixed to DEFAULT; the size prefers one set during this session
                // over the start options.
                val playbackState = playVideo.playbackOptions.getResumePlaybackState(
                    contentPosition = currentPosition,
                    usedStreamSwitchType = streamSwitchType,
                    paused = isPaused.value,
                    audioLanguage = getCurrentAudioLanguage(),
                    subtitleLanguage = getCurrentSubtitleLanguage(),
                    subtitleRole = LanguageRole.DEFAULT,
                    subtitleSize = _subtitleSize.value
                        ?: playVideo.playbackOptions.subtitleSize,
                    remainingAdImmunityMs = castProvider.adImmunityRemaining.value,
                )
                // The receiver-asset manifest marker becomes an empty string in the copy; any
                // other manifest URL passes through unchanged.
                val manifestUrl = playVideo.videoPlayback.manifestUrl.takeIf { it != CAST_EMPTY_MANIFEST }
                playVideo.copy(
                    videoPlayback = playVideo.videoPlayback.copy(manifestUrl = manifestUrl.orEmpty()),
                    playbackOptions = playbackState,
                )
            } ?: playVideo
        }
    }

    /**
     * Stop casting and disconnect the session
     *
     */
    override fun stopPlayback() {
        // Passes true to disconnect; local state such as _video is kept until destroy().
        castProvider.disconnect(true)
    }

    /**
     * Returns whether the listener is currently loading or buffering an item to be cast.
     */
    private fun isBufferingAsset(
        assetIdToLoad: String,
        currentlyPlayingAssetId: String,
        playbackState: CastPlaybackState
    ): Boolean {
        return assetIdToLoad == currentlyPlayingAssetId &&
                (playbackState == CastPlaybackState.BUFFERING || playbackState == CastPlaybackState.LOADING)
    }

    /**
     * Removes the player from its parent lifecycle and
     * makes it unusable.
     */
    override fun destroy() {
        // The wrapper is destroyed before the video is cleared and isDestroyed is set.
        lifecycleWrapper.destroy()
        _video.value = null
        isDestroyed = true
    }

    override fun handleAdClick(clickThroughUri: Uri) {
        // Not implemented yet
    }

    /**
     * Maps nb to no and returns every other value, including null, unchanged; applied to both
     * track and selected codes so they compare equal.
     */
    internal fun getSanitizeLanguageCode(lang: String?): String? {
        return when (lang) {
            "nb" -> "no"
            else -> lang
        }
    }

    companion object {
        private const val PLAYBACK_MODE_LIVE = "LIVEDAI"
        private const val PLAYBACK_MODE_ORIGIN = "ORIGIN"
        private const val PLAYBACK_MODE_START = "STARTOVER"
        /**
         * Upper bound in extractPlaybackState for positions that count as the start of the stream.
         */
        private const val STREAM_START_THRESHOLD_MS = 60000L
        private const val LIVE_EDGE_FROM_END_OF_STREAM_MS = 60000L
        /**
         * Manifest URL given to videos created from receiver-reported assets; extractPlaybackState
         * recognises it and drops it.
         */
        private const val CAST_EMPTY_MANIFEST = "https://cast.invalid"
    }
}
