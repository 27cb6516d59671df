package se.tv4.nordicplayer.player

import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.ongoingAdOrNull
import se.tv4.nordicplayer.util.getToIpAddressListString
import se.tv4.nordicplayer.util.getUserAgentVersionData
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.plus
import timber.log.Timber
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

internal class LocalPlayerImpl : LocalPlayer() {

    var bufferings: List<BufferTime> = emptyList()
    var firstFrameRenderedTimestampMs: Long? = null
    private var startCalledTimestampMs: Long? = null

    private val _skippedMarkers = MutableStateFlow<List<SkippableMarker>>(listOf())

    private lateinit var adsProvider: StateFlow<AdsProvider>

    private lateinit var adsProviderType: StateFlow<AdsProviderType>
    private lateinit var adImmunityRemainingMs: StateFlow<Long>
    private lateinit var internalAdState: StateFlow<InternalAdState>
    private lateinit var videoAd: StateFlow<VideoAd>

    private lateinit var canSkipAds: StateFlow<Boolean>

    private lateinit var streamTypeHandler: StreamTypeHandler
    private lateinit var rawDuration: StateFlow<Duration>
    private lateinit var playbackPosition: StateFlow<ContentTime>
    private lateinit var isLive: StateFlow<Boolean>
    private lateinit var isAtLiveEdge: StateFlow<Boolean>
    private lateinit var pauseAds: PauseAds

    lateinit var exoPlayerHandler: ExoPlayerHandler

    private lateinit var isDownloaded: MutableStateFlow<Boolean>

    override fun getAdsProviderType(): StateFlow<AdsProviderType> = adsProviderType

    override fun getAdImmunityRemainingMs(): StateFlow<Long?> = adImmunityRemainingMs

    override fun skipActiveMarker() {
        getActiveSkippableMarker().value?.let { marker ->
            _skippedMarkers.update { skippedMarkers -> skippedMarkers + marker }
            seek(marker.startTime + marker.duration)
        }
    }

    override fun getCurrentLiveDurationMs(): Long? {
        return exoPlayerHandler.getCurrentLiveDurationMs()
    }

    override fun getCanSkipAds(): StateFlow<Boolean> = canSkipAds

    override fun getInternalAdState(): StateFlow<InternalAdState> = internalAdState

    override fun getVideoAd(): StateFlow<VideoAd> = videoAd

    override fun getPlaybackPosition(): StateFlow<ContentTime> = playbackPosition

    override fun isLive(): StateFlow<Boolean> = isLive

    override fun isAtLiveEdge(): StateFlow<Boolean> = isAtLiveEdge

    override fun getStateDumpForLogging(): Map<String, String> {
        val exoPlayer =
            if (Looper.getMainLooper().isCurrentThread) exoPlayerHandler else run {
                Timber.e("LocalPlayerImpl stateDumpForLogging: Accessing ExoPlayer requires main-thread")
                null
            }
        val ongoingAd = getInternalAdState().value.ongoingAdOrNull()
        val streamUrl = exoPlayer?.getCurrentManifestUrl() ?: streamTypeHandler.getStreamInfo().value.url
        val dumpFromAdsProvider = adsProvider.value?.getAdsProviderStateDumpForLogging().orEmpty()

        return dumpFromAdsProvider + listOfNotNull(
            firstFrameRenderedTimestampMs?.let { firstMs ->
                startCalledTimestampMs?.let { startMs ->
                    "start to first frame" to "${firstMs - startMs} ms"
                }
            },
            "bufferings" to bufferings.joinToString(", ") { it.formatTime() },
            "state" to getPlaybackState().value.toString(),
            if (streamTypeHandler.hasStreamSwitchType) {
                exoPlayer?.getRawPosition()?.value?.let { position ->
                    "position raw" to "${position}"
                }
            } else {
                exoPlayer?.getRawPosition()?.value?.let { position ->
                    "position raw" to "$position / ${rawDuration.value}"
                }
            },
            if (streamTypeHandler.hasStreamSwitchType) {
                exoPlayer?.getStreamSwitchAwarePlayheadMs()?.value?.let { timeMs ->
                    "position combined for streamSwitch" to "${timeMs.milliseconds} / ${rawDuration.value}"
                }
            } else {
                null
            },
            getPlaybackPosition().value?.let { position ->
                "position content" to "${position.duration} / ${getContentDuration().value?.duration}"
            },
            getPlaybackEpoch().value.stateDumpFormat()?.let { "Time" to it },
            "asset" to "id: ${getVideo().value?.videoPlayback?.video?.assetId}, name: ${
                getVideo().value?.videoPlayback?.video?.seriesTitle
                    ?: getVideo().value?.videoPlayback?.video?.title
            }",
            "streamUrl" to (streamUrl?.take(100) ?: "none"),
            "stream" to "type: ${streamTypeHandler.getStreamInfo().value.type}, protocol: ${getVideo().value?.videoPlayback?.streamType}, isDRM: ${getVideo().value?.videoPlayback?.castlabsLicense != null}",
            "live state" to "isLive: ${isLive().value}, isLiveEdge: ${isAtLiveEdge().value}",
            "canSeek" to getCanSeek().value.toString(),
            streamTypeHandler.getStreamInfo().value.streamSwitchType?.let {
                "stream switch type" to when (it) {
                    StreamSwitchType.START_OVER -> "start over"
                    StreamSwitchType.LIVE -> "live"
                    StreamSwitchType.ORIGIN -> "origin"
                }
            },
            "streamIpAddress" to
            (
                streamUrl?.let { url ->
                    getHttpWorkaround().getLastLookupResult(
                        url,
                        getUserAgentVersionData(getPlayerInit()),
                    )?.getToIpAddressListString()
                } ?: "none"
            ),
            "frames" to "rate: ${exoPlayer?.getPlaybackFormat()?.value?.frameRate}, dropped: ${exoPlayer?.getDroppedFramesCount()}",
            "decoders" to "video: ${exoPlayer?.getVideoDecoderName() ?: "n/a"}, audio ${exoPlayer?.getAudioDecoderName() ?: "n/a"}",
            "userTier" to (getVideo().value?.videoPlayback?.userTier?.name ?: "none"),
            "adImmunity" to (getAdImmunityRemainingMs().value?.let { "${it / 1000} s" } ?: "None"),
            ongoingAd?.ad?.let { ad ->
                "ad" to "${ad.position} | ${ad.title} | ${ad.type.name} | campaignId: ${ad.campaignId} | universalAdId: ${ad.universalAdId} | duration: ${ad.durationMs?.milliseconds}"
            },
            "Pause ad state" to pauseAds.getDebugState().value,
            exoPlayer?.getCurrentAdUrl()?.let {
                "adUrl" to it
            },
            (adsProvider.value)?.let { provider ->
                ongoingAd?.ad?.csaiBitrateKbps?.takeIf {
                    provider.type == AdsProviderType.CSAI
                }?.let { bitrate ->
                    "adBitrate (CSAI) " to "$bitrate kbps"
                }
            },
            exoPlayer?.getPlaybackFormat()?.value?.bitrateKbps?.let { bitrate ->
                "${if (ongoingAd?.ad == null) "content" else "ad"}Bitrate" to "$bitrate kbps"
            },
            getBitrateEstimate().value?.let { bitrate ->
                "bandwidthEstimate bitrate" to "${bitrate / 1_000} kbps"
            },
            "videoCache" to (getPlayerConfig().playerSettings.enableCache && exoPlayer?.getCurrentCustomCacheKey() != "no_cache").toString(),
            "playerMode" to getClientConfig().playerMode.name,
            "isDownloaded" to isDownloaded.value.toString(),
        ).toMap()
    }
}
