package se.tv4.nordicplayer.analytics

import android.net.Uri
import androidx.lifecycle.Lifecycle
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.PreloadState
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.state.EndCreditsState
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.VideoPlayback

/** A player whose playback state, position and duration a test sets; what the analytics providers don't read is not there. */
internal class TestPlayer(override val playerInit: PlayerInit, override val lifecycle: Lifecycle) : LocalPlayer() {
    /**
     * Starts UNINITIALISED; the factory test moves it to PLAYING to trigger the session start
     * event.
     */
    override val playbackState = MutableStateFlow(PlaybackState.UNINITIALISED)
    /**
     * Position and duration start at zero; tests set them before playback starts.
     */
    override val playbackPosition = MutableStateFlow(ContentTime(Duration.ZERO))
    override val contentDuration = MutableStateFlow(ContentTime(Duration.ZERO))
    /**
     * Null until a test sets it; the NPAW test steps it through NOT_STARTED and STARTED.
     */
    override val endCreditsState = MutableStateFlow<EndCreditsState?>(null)
    /**
     * NoOngoingAd by default and never changed by the tests shown.
     */
    override val internalAdState = MutableStateFlow<InternalAdState>(InternalAdState.NoOngoingAd)
    /**
     * Null: no ads provider type is set.
     */
    override val adsProviderType = MutableStateFlow<AdsProviderType?>(null)
    /**
     * Constructed with no token and a refresher lambda that returns null.
     */
    override val userSessionHandler = UserSessionHandler(null) { null }
    /**
     * Not paused and not in picture-in-picture; no test changes these.
     */
    override val isPaused = MutableStateFlow(false)
    override val isPip = MutableStateFlow(false)
    /**
     * Stays null; the tests hand PlayVideo to createAnalyticsProviders directly.
     */
    override val video = MutableStateFlow<PlayVideo?>(null)
    /**
     * An empty flow, so anything collecting preload state completes without receiving a value.
     */
    override val preloadState = emptyFlow<PreloadState>()
    /**
     * Both getters read playerInit on each access, so they reflect the copies factory() built.
     */
    override val clientConfig get() = playerInit.clientConfig
    override val playerConfig get() = playerInit.playerConfig

    override val exoPlayer get() = TODO()
    override val videoStreamBitrateKbps get() = TODO()
    override val streamSwitchAwarePlayheadMs get() = TODO()
    override val rawAdEvents get() = TODO()
    override val playbackEpoch get() = TODO()
    override val rawExoplayerPosition get() = TODO()
    override val currentPlaybackPositionMs get() = TODO()
    override val currentLiveDurationMs get() = TODO()
    override val isFrozen get() = TODO()
    override val httpWorkaround get() = TODO()
    override val playbackAction get() = TODO()
    override val pauseAd get() = TODO()
    override val videoAd get() = TODO()
    override val isSeeking get() = TODO()
    override val isLive get() = TODO()
    override val isAtLiveEdge get() = TODO()
    override val playbackSpeed get() = TODO()
    override val isCasting get() = TODO()
    override val isRenderingVideo get() = TODO()
    override val activeSkippableMarker get() = TODO()
    override val upcomingAdBreaks get() = TODO()
    override val videoService get() = TODO()
    override val playbackRealTimeMsEpoch get() = TODO()
    override val activeDisclaimerMarker get() = TODO()
    override val videoLoopIndex get() = TODO()
    override val playbackLiveOffsetMs get() = TODO()
    override val liveWindowStart get() = TODO()
    override val canSkipAds get() = TODO()
    override val adImmunityRemainingMs get() = TODO()
    override val bitrateEstimate get() = TODO()
    override val frameRate get() = TODO()
    override val aspectRatio get() = TODO()
    override val audioVolume get() = TODO()
    override val canPause get() = TODO()
    override val canSeek get() = TODO()
    override val canStartLiveFromBeginning get() = TODO()
    override val canSeekToLive get() = TODO()
    override val isDestroyed get() = TODO()
    override val languageTracks get() = TODO()
    override val preferredAudioLanguage get() = TODO()
    override val preferredSubtitleLanguage get() = TODO()
    override val isSwitchingStream get() = TODO()
    override val error get() = TODO()
    override val recoverableError get() = TODO()
    override val stateDumpForLogging get() = TODO()
    /**
     * Commands fail the same way: a provider that tries to control playback makes the test fail at
     * that call.
     */
    override fun startUrl(url: String, playbackOptions: PlaybackOptions) = TODO()
    override fun requestClosePlayer() = TODO()
    override fun getPositionInCurrentPeriodMs(playbackPosition: Duration) = TODO()
    override fun getPositionRelationToLiveWindow(playheadMs: Long, streamStartTimeMsEpoch: Long) = TODO()
    override fun freeze() = TODO()
    override fun unfreeze() = TODO()
    override fun restart(positionMs: Long?) = TODO()
    override fun extractPlaybackState() = TODO()
    /**
     * Suspend overrides follow the same rule and throw as soon as they are called.
     */
    override suspend fun start(videoPlayback: VideoPlayback, playbackOptions: PlaybackOptions) = TODO()
    override suspend fun startAsset(
        assetId: String,
        playbackOptions: PlaybackOptions,
        overrideStreamingProtocol: String?,
        offlineFallbackData: se.tv4.nordicplayer.player.OfflineFallbackData?,
    ) = TODO()
    override suspend fun preload(assetId: String, playbackOptions: PlaybackOptions, overrideStreamingProtocol: String?) = TODO()
    override fun play() = TODO()
    override fun pause(updatePausedState: Boolean) = TODO()
    override fun destroy() = TODO()
    override fun seek(position: Duration, delayBeforeSeekingMs: Long?) = TODO()
    override fun seek(seekPoint: SeekPoint) = TODO()
    override fun stopPlayback() = TODO()
    override fun handlePlaybackError(exception: PlaybackException) = TODO()
    override fun seekToLiveTime(time: Instant) = TODO()
    override fun skipActiveMarker() = TODO()
    override fun handleAdClick(clickThroughUri: Uri) = TODO()
    override fun setPlaybackSpeed(speed: Float) = TODO()
    override fun setAudioVolume(volume: Float) = TODO()
    override fun handlePipChanged(isPip: Boolean) = TODO()
    override fun selectAudioLanguage(languageTrack: LanguageTrack) = TODO()
    override fun selectSubtitleLanguage(languageTrack: LanguageTrack) = TODO()
    override fun selectSubtitleSize(subtitleSize: SubtitleSize) = TODO()
}
