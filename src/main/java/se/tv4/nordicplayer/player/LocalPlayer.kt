package se.tv4.nordicplayer.player

import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.player.workaround.HttpWorkaround
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.video.PlaybackOptions

/**
 * LocalPlayer is the player that's local to the current device, as seen by the app using the
 * Nordic Player.
 */
abstract class LocalPlayer : Player {
    /**
     * The [ExoPlayer] instance that this [LocalPlayer] wraps.
     */
    internal abstract val exoPlayer: ExoPlayer

    /**
     * Start playback of the given [url].
     *
     * @param url the URL pointing to the playlist descriptor to play back
     * @param playbackOptions options for playback (see [PlaybackOptions] for more information)
     */
    @Throws(PlaybackException::class)
    abstract fun startUrl(url: String, playbackOptions: PlaybackOptions)

    /**
     * Internal only: apps cannot call this directly through LocalPlayer.
     */
    internal abstract fun requestClosePlayer()

    internal abstract val userSessionHandler: UserSessionHandler

    /**
     * The bitrate of the currently active video stream
     */
    internal abstract val videoStreamBitrateKbps: StateFlow<Long?>

    /**
     * The current playhead for the current stream, adjusted so that the playhead does not reset
     * when switching streams.
     */
    internal abstract val streamSwitchAwarePlayheadMs: StateFlow<Long?>

    /**
     * Raw access to the ads events
     */
    internal abstract val rawAdEvents: Flow<RawAdEvent>

    /**
     * Unlike adsProviderType, this is never null, so collectors always have an ad state to read,
     * even before any ads provider is known.
     */
    internal abstract val internalAdState: StateFlow<InternalAdState>

    /**
     * State updates on the ads provider type
     */
    internal abstract val adsProviderType: StateFlow<AdsProviderType?>

    /**
     * The epoch of the current playthrough
     */
    internal abstract val playbackEpoch: StateFlow<PlaybackEpoch>

    /**
     * Nullable, so collectors must handle having no position. Unlike streamSwitchAwarePlayheadMs,
     * nothing here promises an adjustment across stream switches, and the value is a Duration
     * rather than milliseconds.
     */
    internal abstract val rawExoplayerPosition: StateFlow<Duration?>

    /**
     * Returns the position of the playhead in milliseconds relative to the current period.
     */
    internal abstract fun getPositionInCurrentPeriodMs(
        playbackPosition: Duration,
    ): Long

    /**
     * Relates the playback position to the current stream live window.
     */
    internal abstract fun getPositionRelationToLiveWindow(
        playheadMs: Long,
        streamStartTimeMsEpoch: Long,
    ): WindowComparisonResult?

    internal abstract val currentPlaybackPositionMs: Long?

    internal abstract val currentLiveDurationMs: Long?

    /** State updates on whether the current RealPlayer is frozen or not. */
    internal abstract val isFrozen: StateFlow<Boolean>

    /** Freeze the current RealPlayer. */
    internal abstract fun freeze()

    /** Unfreeze the current frozen RealPlayer. */
    internal abstract fun unfreeze()

    /**
     * Restarts the playback session
     */
    internal abstract fun restart(positionMs: Long? = null)

    /**
     * The androidx Lifecycle this player exposes to other internal components, which can observe
     * its state changes.
     */
    internal abstract val lifecycle: Lifecycle

    internal abstract val httpWorkaround: HttpWorkaround
}
