package se.tv4.nordicplayer.ads.vmap

import android.net.Uri

import androidx.media3.common.AdPlaybackState

import se.tv4.nordicplayer.ads.Ad
import se.tv4.nordicplayer.ads.AdPosition
import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.shouldShowAdLabel
import se.tv4.nordicplayer.ads.vmap.data.VmapAdBreak
import se.tv4.nordicplayer.ads.vmap.data.getOrNull
import se.tv4.nordicplayer.ads.vmap.data.toAdBreak
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.AdReference
import se.tv4.nordicplayer.video.TrackedAdIndex

import timber.log.Timber

internal fun AdPlaybackState.withPlayedAd(adBreakIndex: AdBreakIndex, adjustedAdIndex: AdIndex): AdPlaybackState {
    return withPlayedAd(adBreakIndex.value, adjustedAdIndex.value)
}

internal fun AdPlaybackState.getAdGroup(adBreakIndex: AdBreakIndex): AdPlaybackState.AdGroup {
    return getAdGroup(adBreakIndex.value)
}

internal fun AdPlaybackState.withSkippedAdGroup(adBreakIndex: AdBreakIndex): AdPlaybackState {
    return withSkippedAdGroup(adBreakIndex.value)
}

internal fun AdPlaybackState.withAdCount(adBreakIndex: AdBreakIndex, adCount: Int): AdPlaybackState {
    return withAdCount(adBreakIndex.value, adCount)
}

internal fun AdPlaybackState.withAdDurationsUs(
    adBreakIndex: AdBreakIndex,
    adDurations: List<Long>,
): AdPlaybackState {
    return withAdDurationsUs(adBreakIndex.value, *adDurations.toLongArray())
}

internal fun AdPlaybackState.forEachAdBreakIndex(action: (AdBreakIndex) -> Unit) {
    for (index in 0 until adGroupCount) action(AdBreakIndex(index))
}

private fun newAdState(
    adBreaks: List<VmapAdBreak>,
    adPlayback: AdReference,
    getSelectedBitrateKbpsForAdKey: (AdReference) -> Long?,
    contentIsClip: Boolean,
): InternalAdState {
    val adBreak = adBreaks.getOrNull(adPlayback.adBreakIndex) ?: return InternalAdState.NoOngoingAd
    val vastAd = adBreak.ads.getOrNull(adPlayback.adIndex) ?: return InternalAdState.NoOngoingAd
    // Position among the tracked ads that precede this one in the break
    val trackedAdIndex =
        if (vastAd.adType.isTrackedAd) {
            adBreak.ads
                .take(adPlayback.adIndex.value)
                .count { it.adType.isTrackedAd }
                .let(::TrackedAdIndex)
        } else {
            null
        }

    Timber.d(
        "Start ad, index: $trackedAdIndex, type: ${vastAd.adType}, source: ${vastAd.adSource}, campaignId: ${vastAd.campaignId}",
    )

    val ad =
        Ad(
            adBreak = adBreak.toAdBreak(adPlayback.adBreakIndex),
            adType = vastAd.adType,
            adIndex = adPlayback.adIndex,
            trackedAdIndex = trackedAdIndex,
            adPosition =
                if (adBreak.startTimeMs <= 0) {
                    AdPosition.PREROLL
                } else {
                    AdPosition.MIDROLL
                },
            durationMs = vastAd.durationMs,
            universalAdId = vastAd.universalAdId,
            campaignId = vastAd.campaignId,
            adSource = vastAd.adSource,
            title = vastAd.title,
            selectedBitrateBps = getSelectedBitrateKbpsForAdKey(AdReference(adPlayback.adBreakIndex, adPlayback.adIndex)),
            clickThroughUrl = vastAd.clickThroughUrl?.let(Uri::parse),
        )

    return InternalAdState.OngoingAd(
        ad = ad,
        elapsedTimeMs = 0L,
        showAdLabel = vastAd.adType.shouldShowAdLabel(contentIsClip = contentIsClip),
        null,
    )
}
