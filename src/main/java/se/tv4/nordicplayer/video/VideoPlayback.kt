/*
 * Bundles what one playback needs: the manifest and stream protocol, optional license, ad break
 * and skippable markers, ads and tracking metadata, and capabilities; only six fields lack
 * defaults.
 */
package se.tv4.nordicplayer.video

import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.video.ads.AdsMetadata
import se.tv4.nordicplayer.video.tracking.VideoTrackingMetadata

/**
 * Being a data class, equals, hashCode and copy cover only the constructor fields, so isStitched
 * is excluded but recomputed by copy.
 */
data class VideoPlayback(
    val sessionId: String?,
    val video: Video,
    val streamType: StreamProtocolType,
    val manifestUrl: String,
    val castlabsLicense: CastlabsLicense? = null,
    val adBreaks: List<AdBreakMarker>,
    val endCreditsPosition: ContentTime?,
    val skippableMarkers: List<SkippableMarker> = emptyList(),
    val startOverManifestUrl: String? = null,
    val accessUrl: String? = null,
    val originUrl: String? = null,
    val streamInfoUrl: String? = null,
    val playUrl: String? = null,
    val ssaiStreamInfo: SsaiStreamInfo? = null,
    val adsMetadata: AdsMetadata? = null,
    val videoTrackingMetadata: VideoTrackingMetadata? = null,
    val ssaiProvider: SsaiProvider? = null,
    val userTier: UserTier? = null,
    val overrideStreamingProtocol: String? = null,
    val thumbnails: List<Thumbnails> = emptyList(),
    val isAdsEnabled: Boolean = false,
    val playbackCapabilities: VideoPlaybackCapabilities = VideoPlaybackCapabilities(),
    val seekableDurationMs: ContentTime? = null
)
{
    /**
     * Computed once at construction from ssaiProvider alone, so ssaiStreamInfo being set with a
     * null provider still yields false.
     */
    val isStitched = ssaiProvider != null
}
