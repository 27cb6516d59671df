package se.tv4.nordicplayer.ui

import android.net.Uri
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

internal fun createUiTestPlayer(): Player {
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
        override val video: StateFlow<PlayVideo?> = MutableStateFlow(createUiTestVideo())
        override val playbackState: StateFlow<PlaybackState?> = MutableStateFlow(PlaybackState.PLAYING)
        override val error: StateFlow<PlaybackException?> = MutableStateFlow(null)

        override val recoverableError: Flow<PlaybackException?> = MutableSharedFlow()
        override val playbackAction: Flow<PlaybackAction?> = MutableSharedFlow()
        override val isRenderingVideo: StateFlow<Boolean?> = MutableStateFlow(true)
        override val languageTracks: StateFlow<LanguageTracks?> =
            MutableStateFlow(
                LanguageTracks(
                    availableAudioTracks = listOf(
                        LanguageTrack(),
                        "fi".toTrack,
                        "sv".toTrack,
                    ),
                    availableSubtitlesTracks = listOf(
                        "fi".toTrack,
                        "sv".toTrack,
                    ),
                    selectedAudioTrack = LanguageTrack(),
                    selectedSubtitlesTrack = "fi".toTrack,
                )
            )
        override val preferredSubtitleLanguage: StateFlow<LanguageTrack?>
            get() = MutableStateFlow(null)
        override val preferredAudioLanguage: StateFlow<LanguageTrack?>
            get() = MutableStateFlow(null)

        override val activeSkippableMarker: StateFlow<SkippableMarker?> = MutableStateFlow(null)
        override val activeDisclaimerMarker: StateFlow<DisclaimerMarker?> = MutableStateFlow(null)
        override val playbackPosition: StateFlow<ContentTime?> = MutableStateFlow(ContentTime(12.minutes))
        override val contentDuration: StateFlow<ContentTime?> = MutableStateFlow(ContentTime(40.minutes))
        override val isLive: StateFlow<Boolean?> = MutableStateFlow(false)
        override val isAtLiveEdge: StateFlow<Boolean?> = MutableStateFlow(false)
        override val canStartLiveFromBeginning: StateFlow<Boolean?> = MutableStateFlow(true)
        override val canSeekToLive: StateFlow<Boolean?> = MutableStateFlow(true)
        override val playbackRealTimeMsEpoch: StateFlow<Long?> = MutableStateFlow(null)
        override val playbackLiveOffsetMs: StateFlow<Long?> = MutableStateFlow(null)
        override val liveWindowStart: StateFlow<Instant?> = MutableStateFlow(null)

        override val isPaused: StateFlow<Boolean?> = MutableStateFlow(true)
        override val endCreditsState: StateFlow<EndCreditsState?> =
            MutableStateFlow(value = EndCreditsState.END_CREDITS_NOT_STARTED)
        override val canSeek: StateFlow<Boolean?> = MutableStateFlow(true)
        override val canPause: StateFlow<Boolean?> = MutableStateFlow(true)
        override val canSkipAds: StateFlow<Boolean?> = MutableStateFlow(false)

        override val upcomingAdBreaks: StateFlow<List<AdBreakMarker?>?> = MutableStateFlow(
            listOf(
                AdBreakMarker(contentTime = ContentTime(0.seconds), null),
                AdBreakMarker(contentTime = ContentTime(20.minutes), null),
                AdBreakMarker(contentTime = ContentTime(40.minutes), null),
            )
        )
        override val pauseAd: StateFlow<PauseAd?> = MutableStateFlow(null)
        override val videoAd: StateFlow<VideoAd?> = MutableStateFlow(null)
        override val adImmunityRemainingMs: StateFlow<Long?> = MutableStateFlow(null)
        override fun extractPlaybackState(): PlayVideo {
            TODO("Not yet implemented")
        }

        override val stateDumpForLogging: Map<String, String> = emptyMap()
        override suspend fun start(videoPlayback: VideoPlayback?, playbackOptions: PlaybackOptions?) {}
        override suspend fun startAsset(
            assetId: String?,
            playbackOptions: PlaybackOptions?,
            overrideStreamingProtocol: String?,
            offlineFallbackData: OfflineFallbackData?,
        ) {}

        override suspend fun preload(
            assetId: String?,
            playbackOptions: PlaybackOptions?,
            overrideStreamingProtocol: String?,
        ) {}

        override val preloadState: Flow<PreloadState?> = flowOf(PreloadState.NoPreload)

        override fun stopPlayback() {
            TODO("Not yet implemented")
        }

        override fun play() {}
        override fun pause(updatePausedState: Boolean) {}
        override fun handlePlaybackError(exception: PlaybackException) {}
        override fun handleAdClick(clickThroughUri: Uri) {
            TODO("Not yet implemented")
        }
        override fun selectSubtitleSize(subtitleSize: SubtitleSize) {}
        override val audioVolume: StateFlow<Float?> = MutableStateFlow(1f)
        override fun setAudioVolume(volume: Float) {}
        override val aspectRatio: StateFlow<AspectRatio?> = MutableStateFlow(null)
        override val bitrateEstimate: StateFlow<Long?> = MutableStateFlow(null)
        override val isSwitchingStream: StateFlow<Boolean?> = MutableStateFlow(false)
        override val isSeeking: StateFlow<Boolean?> = MutableStateFlow(false)
        override fun selectAudioLanguage(languageTrack: LanguageTrack?) {}
        override fun selectSubtitleLanguage(languageTrack: LanguageTrack?) {}
        override fun skipActiveMarker() {}
        override fun seek(seekPoint: SeekPoint) {}
        override fun seek(
            position: ContentTime,
            delayBeforeSeekingMs: Long?,
        ) {

        }
        override fun seekToLiveTime(time: Instant) {}

        override fun setPlaybackSpeed(speed: Float) {}

        override val playbackSpeed: StateFlow<Float?> = MutableStateFlow(1f)
        override val videoLoopIndex: StateFlow<Int?> = MutableStateFlow(0)
        override val frameRate: StateFlow<Float?> = MutableStateFlow(null)
        override val isPip: StateFlow<Boolean?> = MutableStateFlow(false)
        override fun handlePipChanged(isPip: Boolean) {}
        override fun destroy() {}
        override var isDestroyed: Boolean = false
    }
}

private val String.toTrack: LanguageTrack
    get() = LanguageTrack(languageId = this)

internal fun createUiTestVideo(): PlayVideo {
    return PlayVideo(
        playback = VideoPlayback(
            null,
            video = createTestVideo(),
            streamProtocolType = StreamProtocolType.DASH,
            streamKey = "https://test.invalid",
            drmInfo = null,
            skippableMarkers = listOf(
                SkippableMarker(
                    type = SkippableMarkerType.Intro,
                    markerInTime = ContentTime(0.milliseconds),
                    markerOutTime = ContentTime(20.minutes),
                )
            ),
            thumbnails = listOf(
                Thumbnails(
                    type = ThumbnailsType.MOBILE,
                    resolutionX = 400,
                    resolutionY = 200,
                    url = "https://thumbnails.example/video/thumbnails_248p.vtt",
                )
            ),
            subtitles = emptyList(),
        ),
        playbackOptions = PlaybackOptions()
    )
}

internal fun createTestVideo(): Video {
    return Video(
        videoId = "abc123",
        title = "Video title",
        description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. " +
            "Morbi id lacus vitae nunc ornare viverra in eget felis. Vestibulum suscipit, purus a vulputate venenatis, lectus leo " +
            "venenatis lacus, in semper enim nibh in urna. Aenean posuere dolor nisl, et venenatis ex auctor ac. Integer iaculis, ex " +
            "eget porta luctus, enim dolor vulputate nisi, a consectetur felis mi non turpis.",
        duration = 1.minutes.inWholeSeconds.toDouble(),
        thumbnail = "https://picsum.photos/1600/900",
        seasonNumber = 3,
        episodeNumber = 2,
    )
}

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
