package se.tv4.nordicplayer.service

import kotlin.math.roundToLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.service.data.PlayResponse
import se.tv4.nordicplayer.service.data.PlaybackCapabilitiesData
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.SkippableMarkerType
import se.tv4.nordicplayer.video.VideoPlaybackCapabilities
import se.tv4.nordicplayer.video.ads.AdBreakBumpers
import se.tv4.nordicplayer.video.ads.PulseAdsMetadata
import se.tv4.nordicplayer.video.ads.PulseAdsVideoMetadata

/**
 * Extensions and utilities for Video API service data.
 */

private const val AUTHORIZATION_BEARER = "Bearer "
private const val PROTOCOL_HLS = "hls"
private const val PROTOCOL_DASH_ONLY = "dash"
private const val TYPE_CHANNEL = "channel"
private const val CAPABILITIES_NO_SSAI = "non_dai"
private const val CAPABILITIES_PRISM = "prism_for_live,prism,velnodex3"
private const val CAPABILITIES_VELNODEX = "velnodex3"
private const val QUERY_VALUE_FALSE = "false"
private const val QUERY_VALUE_TRUE = "true"
private const val QUERY_VALUE_PORTRAIT = "portrait"
private const val QUERY_VALUE_LANDSCAPE = "landscape"
private const val PATH_SHORT_CLIP = "/short"

private const val BREAKPOINT_CATEGORY_END_CREDITS = 8
private const val BREAKPOINT_CATEGORY_END_CREDITS_ALT = 88
private const val BREAKPOINT_CATEGORY_INTRO = 84
private const val BREAKPOINT_CATEGORY_INTRO_ALT = 85
private const val BREAKPOINT_CATEGORY_RECAP = 83

private const val BREAKPOINT_CATEGORY_ID_AD = 6
private const val BREAKPOINT_CATEGORY_ID_AD_ALT = 102

internal fun PlaybackCapabilitiesData.toPlaybackCapabilities(): VideoPlaybackCapabilities = VideoPlaybackCapabilities(
    canPause,
    canSeek,
    canSkipAds,
    canStreamSwitch,
    canShowPauseAds
)

internal fun PlayResponse.getSkippableMarkers(): List<SkippableMarker> = mediaBreakpoints
    .mapNotNull { breakpoint ->
        val type = when (breakpoint.categoryId) {
            BREAKPOINT_CATEGORY_RECAP -> SkippableMarkerType.Recap
            BREAKPOINT_CATEGORY_INTRO,
            BREAKPOINT_CATEGORY_INTRO_ALT -> SkippableMarkerType.Intro

            else -> null
        }
        type?.let {
            SkippableMarker(
                type = it,
                startFrom = ContentTime(breakpoint.startTimeS.toDuration(DurationUnit.SECONDS)),
                duration = ContentTime(
                    (breakpoint.endTimeS - breakpoint.startTimeS)
                        .toDuration(DurationUnit.SECONDS)
                )
            )
        }
    }

internal fun PlayResponse.getAdBreaks(): List<AdBreakMarker> {
    return mediaBreakpoints
        .filter {
            it.categoryId == BREAKPOINT_CATEGORY_ID_AD ||
                it.categoryId == BREAKPOINT_CATEGORY_ID_AD_ALT
        }.map { breakpoint ->
            AdBreakMarker(
                startFrom = ContentTime(breakpoint.startTimeS.toDuration(DurationUnit.SECONDS)),
                duration = ContentTime(
                    (breakpoint.endTimeS - breakpoint.startTimeS)
                        .toDuration(DurationUnit.SECONDS)
                )
            )
        }
}

internal fun PlayResponse.getEndCreditsPosition(): ContentTime? {
    return mediaBreakpoints
        .filter {
            it.categoryId == BREAKPOINT_CATEGORY_END_CREDITS ||
                it.categoryId == BREAKPOINT_CATEGORY_END_CREDITS_ALT
        }
        .minOfOrNull { it.startTimeS }
        ?.let { inSeconds ->
            ContentTime(inSeconds.toDuration(DurationUnit.SECONDS))
        }
}

internal val Double.secondsToMillis: Long
    get() = (this * 1000).roundToLong()

internal fun PlayResponse.getPulseAdsMetadata(): PulseAdsMetadata? {
    val pulseTrackingData = this.trackingData
        ?.pulseTrackingData
    return if (metadata.hideAds) {
        null
    } else {
        pulseTrackingData?.let { data ->
            PulseAdsMetadata(
                videoMetadata = PulseAdsVideoMetadata(
                    tags = data.tags.orEmpty(),
                    shares = data.shares.orEmpty(),
                    flags = data.flags.orEmpty(),
                    contentForm = data.contentForm ?: "longForm",
                    contentId = data.contentId
                ),
                adBreakBumpers = AdBreakBumpers(
                    adBreakStartBumperUrl = adBreakBumpers.adBreakStartBumperUrl,
                    adBreakEndBumperUrl = adBreakBumpers.adBreakEndBumperUrl,
                    endOfPrerollsBumperUrl = adBreakBumpers.endOfPrerollsBumperUrl
                )
            )
        }
    }
}
