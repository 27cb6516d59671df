/*
 * Supplies Compose preview and UI-test fixtures for the player UI. It provides device specs
 * wrapped as reusable preview annotations, a Player whose flows hold fixed values and whose
 * commands do nothing, and sample video, language-track and cast-device data. createUiTestPlayer
 * seeds its video flow from createUiTestVideo, which wraps createTestVideo. FakePlayer delegates
 * to a new instance of that player and replaces only its duration, and rememberFakePlayer keeps
 * one FakePlayer per duration across recompositions. Each factory builds new objects on every
 * call, so previews share no state through them.
 */
package se.tv4.nordicplayer.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import kotlin.random.Random
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import se.tv4.cc3.dto.Device
import se.tv4.nordicplayer.ads.AdBreakMarker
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
import se.tv4.nordicplayer.player.cast.CastDevice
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
import se.tv4.nordicplayer.video.SkippableMarkerType
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.Thumbnails
import se.tv4.nordicplayer.video.ThumbnailsType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlayback

/**
 * Portrait phone spec of 360 by 640 dp at 420 dpi, used by the PreviewPlayer annotation below.
 */
const val PREVIEW_DEVICE = "spec:width=360dp,height=640dp,dpi=420"
/**
 * Same screen as PREVIEW_DEVICE with width and height swapped and the orientation set explicitly,
 * so landscape layouts get 640 dp of width.
 */
const val PREVIEW_DEVICE_LANDSCAPE = "spec:width=640dp,height=360dp,dpi=420,orientation=landscape"

@Preview(device = PREVIEW_DEVICE)
annotation class PreviewPlayer

/**
 * Multipreview annotation for the landscape phone spec.
 */
@Preview(device = PREVIEW_DEVICE_LANDSCAPE)
annotation class PreviewLandscape

/**
 * Multipreview annotation for a 1280 by 720 dp screen at 240 dpi.
 */
@Preview(device = "spec:width=1280dp,height=720dp,dpi=240")
annotation class TvPreview

/** The preview player of [createUiTestPlayer] with the given duration, and a playing state for previews to set. */
internal class FakePlayer(duration: Duration) : Player by createUiTestPlayer() {
    /**
     * Compose state that starts false and is not linked to the delegate's isPaused or
     * playbackState flows, so toggling it changes nothing the Player interface reports.
     */
    val isPlaying = mutableStateOf(false)
    /**
     * Only this member is replaced; every other value still comes from the delegate. For example,
     * playbackPosition stays at 12 minutes, so with a 1-hour duration the progress is 12/60 = 20%.
     */
    override val contentDuration: StateFlow<ContentTime?> = MutableStateFlow(ContentTime(duration))
}

/**
 * Keyed on duration: recompositions with the same duration reuse one FakePlayer, so its isPlaying
 * state survives. A new duration builds a new player with isPlaying reset to false.
 */
@Composable
internal fun rememberFakePlayer(duration: Duration) = remember(duration) { FakePlayer(duration) }

/**
 * nextInt's upper bound is exclusive, so the result is 1, 2 or 3 hours, never 4.
 */
internal fun randomDurationHours(): Duration = Random.nextInt(1, 4).hours

@Composable
internal fun SquarePreviewSurface(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // aspectRatio comes after the caller's modifier, so the box takes the largest square that fits
    // the caller's constraints, and content is laid out in its BoxScope.
    Surface { Box(modifier.aspectRatio(1f), content = content) }
}

internal fun createUiTestPlayer(): Player {
    // Each call returns a new object with its own flows. The flows are MutableStateFlow or
    // MutableSharedFlow exposed through read-only types, and no method here writes to them, so
    // every value stays as set below.
    return object : Player {
        override val playerConfig: PlayerConfig
            get() = TODO("Not yet implemented")
        override val clientConfig: ClientConfig
            get() = TODO("Not yet implemented")
        override val playerInit: PlayerInit
            get() = TODO("Not yet implemented")
        override val isCasting: Boolean = false
        override val videoService: VideoService
            get() = TODO("Not yet implemented")
        /**
         * The video flow starts with createUiTestVideo's data, so screens that read the current
         * video have a title, skippable markers and thumbnails to render.
         */
        override val video: StateFlow<PlayVideo?> = MutableStateFlow(createUiTestVideo())
        override val playbackState: StateFlow<PlaybackState> = MutableStateFlow(PlaybackState.PLAYING)
        override val error: StateFlow<PlaybackException?> = MutableStateFlow(null)

        /**
         * Both shared flows have no replay and nothing here emits on them, so collectors wait
         * without ever receiving a value.
         */
        override val recoverableError: Flow<PlaybackException> = MutableSharedFlow()
        override val playbackAction: Flow<PlaybackAction> = MutableSharedFlow()
        override val isRenderingVideo: StateFlow<Boolean> = MutableStateFlow(true)
        /**
         * Audio offers the default LanguageTrack plus "fi" and "sv", with the default selected.
         * Subtitles offer "fi" and "sv", with "fi" selected, so track pickers show a selection in
         * both lists.
         */
        override val languageTracks: StateFlow<LanguageTracks?> =
            MutableStateFlow(
                LanguageTracks(
                    audioLanguages = listOf(
                        LanguageTrack(),
                        "fi".toTrack,
                        "sv".toTrack,
                    ),
                    subtitleLanguages = listOf(
                        "fi".toTrack,
                        "sv".toTrack,
                    ),
                    selectedAudioLanguage = LanguageTrack(),
                    selectedSubtitleLanguage = "fi".toTrack,
                )
            )
        override val preferredSubtitleLanguage: StateFlow<LanguageTrack?>
            get() = MutableStateFlow(null)
        override val preferredAudioLanguage: StateFlow<LanguageTrack?>
            get() = MutableStateFlow(null)

        /**
         * Stays null even though the video's intro marker spans 0 to 20 minutes and the position
         * is 12 minutes, because nothing here updates it.
         */
        override val activeSkippableMarker: StateFlow<SkippableMarker?> = MutableStateFlow(null)
        override val activeDisclaimerMarker: StateFlow<DisclaimerMarker?> = MutableStateFlow(null)
        /**
         * 12 of 40 minutes puts progress bars at 30%.
         */
        override val playbackPosition: StateFlow<ContentTime?> = MutableStateFlow(ContentTime(12.minutes))
        override val contentDuration: StateFlow<ContentTime?> = MutableStateFlow(ContentTime(40.minutes))
        override val isLive: StateFlow<Boolean> = MutableStateFlow(false)
        override val isAtLiveEdge: StateFlow<Boolean> = MutableStateFlow(false)
        override val canStartLiveFromBeginning: StateFlow<Boolean> = MutableStateFlow(true)
        override val canSeekToLive: StateFlow<Boolean> = MutableStateFlow(true)
        override val playbackRealTimeMsEpoch: StateFlow<Long?> = MutableStateFlow(null)
        override val playbackLiveOffsetMs: StateFlow<Long?> = MutableStateFlow(null)
        override val liveWindowStart: StateFlow<Instant?> = MutableStateFlow(null)

        override val isPaused: StateFlow<Boolean> = MutableStateFlow(true)
        override val endCreditsState: StateFlow<EndCreditsState?> =
            MutableStateFlow(value = EndCreditsState.END_CREDITS_NOT_STARTED)
        override val canSeek: StateFlow<Boolean> = MutableStateFlow(true)
        override val canPause: StateFlow<Boolean> = MutableStateFlow(true)
        override val canSkipAds: StateFlow<Boolean> = MutableStateFlow(false)

        /**
         * Breaks at 0, 20 and 40 minutes, where the last one equals contentDuration, so markers
         * appear at the start, the middle and the very end of a progress bar.
         */
        override val upcomingAdBreaks: StateFlow<List<AdBreakMarker>> = MutableStateFlow(
            listOf(
                AdBreakMarker(startTime = ContentTime(0.seconds), null),
                AdBreakMarker(startTime = ContentTime(20.minutes), null),
                AdBreakMarker(startTime = ContentTime(40.minutes), null),
            )
        )
        override val pauseAd: StateFlow<PauseAd?> = MutableStateFlow(null)
        override val videoAd: StateFlow<VideoAd?> = MutableStateFlow(null)
        override val adImmunityRemainingMs: StateFlow<Long?> = MutableStateFlow(null)
        override fun extractPlaybackState(): PlayVideo {
            TODO("Not yet implemented")
        }

        override val stateDumpForLogging: Map<String, String> = emptyMap()
        override suspend fun start(videoPlayback: VideoPlayback, playbackOptions: PlaybackOptions) {}
        override suspend fun startAsset(
            assetId: String,
            playbackOptions: PlaybackOptions,
            overrideStreamingProtocol: String?,
            offlineFallbackData: OfflineFallbackData?,
        ) {}

        override suspend fun preload(
            assetId: String,
            playbackOptions: PlaybackOptions,
            overrideStreamingProtocol: String?,
        ) {}

        /**
         * flowOf emits NoPreload once and then completes.
         */
        override val preloadState: Flow<PreloadState> = flowOf(PreloadState.NoPreload)

        override fun stopPlayback() {
            TODO("Not yet implemented")
        }

        /**
         * Commands such as play, pause, seek and track selection have empty bodies, so UI
         * interactions never change the flows above.
         */
        override fun play() {}
        override fun pause(updatePausedState: Boolean) {}
        override fun handlePlaybackError(exception: PlaybackException) {}
        override fun handleAdClick(clickThroughUri: Uri) {
            TODO("Not yet implemented")
        }
        override fun selectSubtitleSize(subtitleSize: SubtitleSize) {}
        override val audioVolume: StateFlow<Float> = MutableStateFlow(1f)
        override fun setAudioVolume(volume: Float) {}
        override val aspectRatio: StateFlow<AspectRatio?> = MutableStateFlow(AspectRatio(16, 9))
        override val bitrateEstimate: StateFlow<Long?> = MutableStateFlow(null)
        override val isSwitchingStream: StateFlow<Boolean> = MutableStateFlow(false)
        override val isSeeking: StateFlow<Boolean> = MutableStateFlow(false)
        override fun selectAudioLanguage(languageTrack: LanguageTrack) {}
        override fun selectSubtitleLanguage(languageTrack: LanguageTrack) {}
        override fun skipActiveMarker() {}
        override fun seek(seekPoint: SeekPoint) {}
        override fun seek(
            position: Duration,
            delayBeforeSeekingMs: Long?,
        ) {

        }
        override fun seekToLiveTime(time: Instant) {}

        override fun setPlaybackSpeed(speed: Float) {}

        override val playbackSpeed: StateFlow<Float> = MutableStateFlow(1f)
        override val videoLoopIndex: StateFlow<Int> = MutableStateFlow(0)
        override val frameRate: StateFlow<Float?> = MutableStateFlow(null)
        override val isPip: StateFlow<Boolean> = MutableStateFlow(false)
        override fun handlePipChanged(isPip: Boolean) {}
        override fun destroy() {}
        /**
         * destroy() leaves this false, so it stays false unless a caller assigns it directly.
         */
        override var isDestroyed: Boolean = false
    }
}

/**
 * Builds a new LanguageTrack with only languageCode set on every access. It is private, so it is
 * usable only inside this file.
 */
private val String.toTrack: LanguageTrack
    get() = LanguageTrack(languageCode = this)

/**
 * Wraps createTestVideo in DASH playback with no ad breaks and no end-credits position. It adds
 * one intro marker from 0 lasting 20 minutes and one MOBILE thumbnail set of 400 by 200. The
 * manifest host uses the reserved .invalid domain, which never resolves.
 */
internal fun createUiTestVideo(): PlayVideo {
    return PlayVideo(
        videoPlayback = VideoPlayback(
            null,
            video = createTestVideo(),
            streamType = StreamProtocolType.DASH,
            manifestUrl = "https://test.invalid",
            adBreaks = emptyList(),
            endCreditsPosition = null,
            skippableMarkers = listOf(
                SkippableMarker(
                    type = SkippableMarkerType.Intro,
                    startTime = ContentTime(0.milliseconds),
                    duration = ContentTime(20.minutes),
                )
            ),
            thumbnails = listOf(
                Thumbnails(
                    type = ThumbnailsType.MOBILE,
                    width = 400,
                    height = 200,
                    url = "https://thumbnails.example/video/thumbnails_248p.vtt",
                )
            ),
        ),
        playbackOptions = PlaybackOptions()
    )
}

/**
 * durationS is 1 minute in whole seconds as a Double, so 60.0. This is independent of the player's
 * 40-minute contentDuration and of the 20-minute marker above. Each fixture carries its own
 * values.
 */
internal fun createTestVideo(): Video {
    return Video(
        assetId = "abc123",
        title = "Video title",
        description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. " +
            "Morbi id lacus vitae nunc ornare viverra in eget felis. Vestibulum suscipit, purus a vulputate venenatis, lectus leo " +
            "venenatis lacus, in semper enim nibh in urna. Aenean posuere dolor nisl, et venenatis ex auctor ac. Integer iaculis, ex " +
            "eget porta luctus, enim dolor vulputate nisi, a consectetur felis mi non turpis.",
        durationS = 1.minutes.inWholeSeconds.toDouble(),
        imageUrl = "https://picsum.photos/1600/900",
        seasonNumber = 3,
        episodeNumber = 2,
    )
}

/**
 * Three devices with distinct ids and route ids, where only the first has isConnected set, so cast
 * pickers can show one connected device and two available ones.
 */
internal fun createTestCastDevices(): List<CastDevice> {
    return listOf(
        CastDevice(
            isConnected = true,
            device = Device(
                id = "1",
                name = "Test device 1",
                description = "Description of device 1",
                routeId = "test-route-id-1",
            )
        ),
        CastDevice(
            isConnected = false,
            device = Device(
                id = "2",
                name = "Test device 2",
                description = "Description of device 2",
                routeId = "test-route-id-2",
            )
        ),
        CastDevice(
            isConnected = false,
            device = Device(
                id = "3",
                name = "Test device 3",
                description = "Description of device 3",
                routeId = "test-route-id-3",
            )
        ),
    )
}
