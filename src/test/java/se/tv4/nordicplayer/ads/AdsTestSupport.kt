/*
 * Holds the shared fixtures for the ads tests. FakeLocalPlayer extends LocalPlayer and delegates
 * the Player interface to a dynamic proxy that throws UnsupportedOperationException with the
 * method's name on any call. Only the members it overrides answer, mostly with mutable state flows
 * that tests set directly. freeWheelConfig, playerInit and playVideo build configuration and
 * playback objects from fixed values, so a test varies only the FreeWheel base URL, access URL,
 * SSAI provider or FreeWheel metadata.
 */
package se.tv4.nordicplayer.ads

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.exoplayer.ExoPlayer
import java.lang.reflect.Proxy
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.robolectric.RuntimeEnvironment
import se.tv4.nordicplayer.config.ClientAuthentication
import se.tv4.nordicplayer.config.ClientConfig
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.config.PlaybackApiConfig
import se.tv4.nordicplayer.config.PlayerConfig
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.config.ads.AdsConfig
import se.tv4.nordicplayer.config.ads.FreeWheelAdsConfig
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.PlaybackEpoch
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.player.WindowComparisonResult
import se.tv4.nordicplayer.player.usersession.UserSessionHandler
import se.tv4.nordicplayer.player.workaround.HttpWorkaround
import se.tv4.nordicplayer.state.PlaybackAction
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.SsaiProvider
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlayback
import se.tv4.nordicplayer.video.ads.AdsMetadata
import se.tv4.nordicplayer.video.ads.FreeWheelAdsMetadata
import se.tv4.nordicplayer.video.ads.PulseAdsVideoMetadata

/** The Player members the ads code never reads. */
private val unusedPlayer = Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { _, method, _ ->
    throw UnsupportedOperationException(method.name)
} as Player

/** A local player with the state the ads code reads; restarts are recorded. */
internal class FakeLocalPlayer(
    override val playerInit: PlayerInit,
    playVideo: PlayVideo? = null,
) : LocalPlayer(), Player by unusedPlayer {
    private val owner = object : LifecycleOwner {
        // createUnsafe skips the main-thread check, and the state is set to RESUMED at once, so
        // anything observing this lifecycle finds it active from the start.
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }
    /**
     * Holds one entry per restart() call, either the position passed or null.
     */
    val restarts = mutableListOf<Long?>()
    override val playerConfig get() = playerInit.playerConfig
    override val clientConfig get() = playerInit.clientConfig
    /**
     * Starts with the playback given to the constructor, or null.
     */
    override val video = MutableStateFlow(playVideo)
    override val upcomingAdBreaks = MutableStateFlow(listOf<AdBreakMarker>())
    override val playbackState = MutableStateFlow(PlaybackState.UNINITIALISED)
    override val playbackAction: Flow<PlaybackAction> = emptyFlow()
    override val stateDumpForLogging get() = mapOf("player" to "fake")
    var exo: ExoPlayer? = null
    /**
     * If a test has not assigned exo, the first read builds a plain ExoPlayer and keeps it in exo.
     * Later reads return that same instance.
     */
    override val exoPlayer: ExoPlayer get() = exo ?: ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build().also { exo = it }
    /**
     * Both the starting token and every refresh give "token".
     */
    override val userSessionHandler = UserSessionHandler("token") { "token" }
    override val videoStreamBitrateKbps = MutableStateFlow(2_000L)
    override val streamSwitchAwarePlayheadMs = MutableStateFlow(0L)
    override val rawAdEvents: Flow<RawAdEvent> = emptyFlow()
    override val internalAdState = MutableStateFlow<InternalAdState>(InternalAdState.Uninitialized)
    override val adsProviderType = MutableStateFlow<AdsProviderType?>(null)
    override val playbackEpoch = MutableStateFlow(PlaybackEpoch())
    /**
     * Stays null until a test sets it; the Prism test moves it to 7 s and then 20 s.
     */
    override val rawExoplayerPosition = MutableStateFlow<Duration?>(null)
    override var currentPlaybackPositionMs: Long? = 0L
    override val currentLiveDurationMs: Long? = null
    override val isFrozen: StateFlow<Boolean> = MutableStateFlow(false)
    override val lifecycle: Lifecycle get() = owner.lifecycle
    override val httpWorkaround = HttpWorkaround(1_000L, "", emptyList())

    override fun startUrl(url: String, playbackOptions: PlaybackOptions) = Unit
    override fun requestClosePlayer() = Unit
    /**
     * Treats the whole position as lying in the current period.
     */
    override fun getPositionInCurrentPeriodMs(playbackPosition: Duration) = playbackPosition.inWholeMilliseconds
    override fun getPositionRelationToLiveWindow(playheadMs: Long, streamStartTimeMsEpoch: Long) =
        throw UnsupportedOperationException()
    override fun freeze() = Unit
    override fun unfreeze() = Unit
    /**
     * Records the position rather than restarting anything, so tests can assert where playback was
     * sent, e.g. a single 400 000 ms entry.
     */
    override fun restart(positionMs: Long?) {
        restarts += positionMs
    }
}

/**
 * The networkId "42" and playerProfile "prof" are what the VMAP request test looks for in the
 * query.
 */
internal fun freeWheelConfig(baseUrl: String) = FreeWheelAdsConfig(
    baseUrl = baseUrl, playerProfile = "prof", networkId = "42", customSiteSectionIdVod = "vod",
    customSiteSectionIdLive = "live", customAdSlotName = "pause", deviceIdParameterName = "did", deviceId = "dev",
    categoryIdParameterName = "cat", dataProviderPrefix = "tv4", supportAdClick = true,
)

/**
 * FreeWheel is absent unless a config is given. The playback API points at port 1 on loopback, and
 * authentication always yields "token".
 */
internal fun playerInit(freeWheel: FreeWheelAdsConfig? = null) = PlayerInit(
    playerConfig = PlayerConfig(
        appName = "test", appVersion = "1",
        playbackApiConfig = PlaybackApiConfig("http://127.0.0.1:1/", "svc", "model", "dash", "widevine"),
        adsConfig = AdsConfig(freeWheelAdsConfig = freeWheel, maxBitRateKbps = null),
    ),
    clientConfig = ClientConfig("1", DeviceType.MOBILE, 1080, 1920, "sv"),
    clientAuthentication = object : ClientAuthentication {
        override val currentAccessToken = "token"
        override val refreshToken = "refresh"
        override suspend fun updateAccessToken() = "token"
    },
    consentStringProvider = { "" },
    isActivityFinishing = { false },
)

/**
 * Returns a DASH playback with no ad breaks and always some ads metadata. The metadata holds
 * FreeWheel data unless withFreeWheel is false, and the access URL and SSAI provider default to
 * null.
 */
internal fun playVideo(
    accessUrl: String? = null,
    ssaiProvider: SsaiProvider? = null,
    withFreeWheel: Boolean = true,
) = PlayVideo(
    VideoPlayback(
        sessionId = "s",
        video = Video("asset", "Title", null, 600.0),
        streamType = StreamProtocolType.DASH,
        manifestUrl = "http://127.0.0.1:1/manifest.mpd",
        adBreaks = emptyList(),
        endCreditsPosition = null,
        accessUrl = accessUrl,
        adsMetadata = AdsMetadata(
            freeWheelAdsMetadata = FreeWheelAdsMetadata(PulseAdsVideoMetadata(tags = "sport", contentId = "asset"))
                .takeIf { withFreeWheel },
            pulseAdsMetadata = null,
        ),
        ssaiProvider = ssaiProvider,
    ),
    PlaybackOptions(),
)
