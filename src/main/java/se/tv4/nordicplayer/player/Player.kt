package se.tv4.nordicplayer.player

import android.net.Uri

import kotlin.time.Duration
import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.service.VideoService
import se.tv4.nordicplayer.state.DisclaimerMarker
import se.tv4.nordicplayer.state.EndCreditsState
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.VideoPlayback

/**
 * A class for interacting with player controls.
 */
interface Player {
    /**
     * These are plain values rather than flows, so observers are never notified if they change.
     */
    val clientConfig: ClientConfig
    val playerConfig: PlayerConfig
    val playerInit: PlayerInit
    /**
     * Unlike most members this is a plain Flow, so it has no current value that can be read
     * synchronously.
     */
    val playbackAction: Flow<PlaybackAction>

    /**
     * Position of the playback. It will use VOD or Live playback position, depending
     * on the current playback mode of the player.
     */
    val playbackPosition: StateFlow<ContentTime?>

    /**
     * Duration time of the current playback.
     */
    val contentDuration: StateFlow<ContentTime?>

    /** Publishes updated state of the current pause ad. */
    val pauseAd: StateFlow<PauseAd?>

    /** Publishes updated state of the current video ad. */
    val videoAd: StateFlow<VideoAd?>

    /**
     * Nullable, like the result of extractPlaybackState, so callers must handle there being no
     * video.
     */
    val video: StateFlow<PlayVideo?>

    val playbackState: StateFlow<PlaybackState>

    /**
     * Is the user seeking.
     * This can be either VOD or Live playback position.
     */
    val isSeeking: StateFlow<Boolean>

    val isLive: StateFlow<Boolean>
    /**
     * This is one of the inputs that PauseAdsPauseAdClosure requires to be true before it passes a
     * pause ad through.
     */
    val isAtLiveEdge: StateFlow<Boolean>

    /**
     * Current playback speed.
     */
    val playbackSpeed: StateFlow<Float>

    val isPaused: StateFlow<Boolean>

    /**
     * Casting to remote device.
     */
    val isCasting: Boolean

    /**
     * Picture-in-picture mode.
     */
    val isPip: StateFlow<Boolean>

    val isRenderingVideo: StateFlow<Boolean>

    /**
     * Marker of interest being played.
     */
    val activeSkippableMarker: StateFlow<SkippableMarker?>

    /** A list of upcoming ad breaks, in chronological order. */
    val upcomingAdBreaks: StateFlow<List<AdBreakMarker>>

    val videoService: VideoService

    /**
     * Channel epoch.
     */
    val playbackRealTimeMsEpoch: StateFlow<Long?>

    /**
     * Disclaimer markers.
     */
    val activeDisclaimerMarker: StateFlow<DisclaimerMarker?>

    /**
     * Current loop index for a video, starting with the value 0 and increasing for each loop in the video.
     * Always 0 (zero) if looping is disabled.
     */
    val videoLoopIndex: StateFlow<Int>

    /**
     * Latest offset (in ms) to playback head.
     */
    val playbackLiveOffsetMs: StateFlow<Long?>

    /**
     * Current or last known live window start timestamp.
     */
    val liveWindowStart: StateFlow<Instant?>

    /**
     * State data for end credits. Triggers for showing credits can happen
     * independent of the position of the player.
     */
    val endCreditsState: StateFlow<EndCreditsState?>

    /**
     * Flag indicating that the player should show the option to skip active
     * ad break.
     */
    val canSkipAds: StateFlow<Boolean>

    /**
     * Milliseconds remaining for ad-immunity.
     *
     * This is non-null if an ad-immunity is active and the milliseconds remaining
     * of the immunity check is greater than 0.  This value is zero if the ad immunity has
     * expired.
     */
    val adImmunityRemainingMs: StateFlow<Long?>

    /**
     * Bitrate estimate in bits per second. This can change during playback.
     */
    val bitrateEstimate: StateFlow<Long?>

    /**
     * Estimated frame rate of the content.
     */
    val frameRate: StateFlow<Float?>

    val aspectRatio: StateFlow<AspectRatio?>

    /** Publishes updated level of playback volume. */
    val audioVolume: StateFlow<Float>

    /**
     * Non-suspending and nullable, so callers read a snapshot without collecting a flow and must
     * handle there being no video.
     */
    fun extractPlaybackState(): PlayVideo?

    val preloadState: Flow<PreloadState>

    /**
     * This is a StateFlow, so its current value can be read before calling pause, and later
     * changes can be collected.
     */
    val canPause: StateFlow<Boolean>

    /**
     * Read this before calling seek. Neither seek overload returns a value that reports whether
     * the seek was allowed.
     */
    val canSeek: StateFlow<Boolean>

    /**
     * Check if seek to the startTime of the live window is possible.
     */
    val canStartLiveFromBeginning: StateFlow<Boolean>

    /**
     * Check if seek to live is possible.
     */
    val canSeekToLive: StateFlow<Boolean>

    /**
     * A plain Boolean, not a flow, so no change is published; check it directly before each call
     * on this player.
     */
    val isDestroyed: Boolean

    /**
     * Observe language tracks.
     */
    val languageTracks: StateFlow<LanguageTracks?>

    /**
     * Nullable, so collectors must handle the case where no preferred track is set.
     */
    val preferredAudioLanguage: StateFlow<LanguageTrack?>
    val preferredSubtitleLanguage: StateFlow<LanguageTrack?>
    val isSwitchingStream: StateFlow<Boolean>

    /**
     * Observe errors from the [Player].
     *
     * @see [PlaybackException] for the platform agnostic representation of errors
     */
    val error: StateFlow<PlaybackException?>

    /**
     * Observe recoverable errors. These are types of errors where the Player can automatically
     * retry failed operations.
     */
    val recoverableError: Flow<PlaybackException>

    /**
     * For dumping the state to logs.
     */
    val stateDumpForLogging: Map<String, String>

    /**
     * Prepare video playback.
     */
    @Deprecated("Should not be used directly, use startAsset - will be Move to LocalPlayer")
    suspend fun start(
        videoPlayback: VideoPlayback,
        playbackOptions: PlaybackOptions,
    )

    /**
     * Takes an asset id rather than the resolved VideoPlayback that the deprecated start needs.
     * overrideStreamingProtocol and offlineFallbackData are optional and default to null.
     */
    suspend fun startAsset(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String? = null,
        offlineFallbackData: OfflineFallbackData? = null,
    )

    /**
     * Prepare video preload.
     */
    suspend fun preload(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String? = null,
    )

    // Basic playback controls.

    /**
     * Start playback.
     */
    fun play()

    /**
     * Pause playback.
     */
    fun pause(updatePausedState: Boolean = true)

    /**
     * Destroy the player.
     */
    fun destroy()

    /**
     * Seek time.
     */
    fun seek(
        position: Duration,
        delayBeforeSeekingMs: Long? = null,
    )

    /**
     * Seek to the given [SeekPoint].
     */
    fun seek(seekPoint: SeekPoint)

    /**
     * Prepare the player for playback stop.
     */
    fun stopPlayback()

    /**
     * Notify the [Player] about a playback error.
     */
    fun handlePlaybackError(exception: PlaybackException)

    /**
     * Seek to Live.
     */
    fun seekToLiveTime(time: Instant)

    /**
     * Skipping active interest marker.
     */
    fun skipActiveMarker()

    /**
     * Handle click on active [VideoAd].
     * @param[clickThroughUri] Click through url from [VideoAd.clickThroughUri].
     */
    fun handleAdClick(clickThroughUri: Uri)

    /**
     * Set the playback speed.
     *
     * @param speed The speed at which to playback. E.g. 2f will playback at twice the regular speed.
     */
    fun setPlaybackSpeed(speed: Float)

    /**
     * Set the playback audio volume.
     *
     * @param volume The volume at which to playback. E.g. 1f will playback at the regular volume.
     */
    fun setAudioVolume(volume: Float)

    /**
     * Allow the UI to tell the Player that it has enabled PIP so PIP state can be synced
     * between the UI and it.
     *
     * @param isPip Flag that indicates if PIP is enabled
     */
    fun handlePipChanged(isPip: Boolean)

    /**
     * Select language track.
     */
    fun selectAudioLanguage(languageTrack: LanguageTrack)

    /**
     * Select language track.
     */
    fun selectSubtitleLanguage(languageTrack: LanguageTrack)

    /**
     * Select subtitle size
     */
    fun selectSubtitleSize(subtitleSize: SubtitleSize)

}
