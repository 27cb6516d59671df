@file:JvmName("VmapAdBreakKt")

package se.tv4.nordicplayer.ads.vmap.data

import androidx.media3.common.AdPlaybackState

import kotlin.time.Duration.Companion.milliseconds

import se.tv4.nordicplayer.ads.AdBreak
import se.tv4.nordicplayer.ads.AdsProviderName
import se.tv4.nordicplayer.ads.AdsProviderType
import se.tv4.nordicplayer.video.AdBreakIndex

/**
 * Extension to safely get VMAP ad break by index.
 */
internal fun List<VmapAdBreak>.getOrNull(index: AdBreakIndex): VmapAdBreak? = getOrNull(index.value)

/**
 * Iterates over VMAP ad breaks whose index exists in the AdPlaybackState.
 *
 * @param adPlaybackState The AdPlaybackState containing the ad break groups
 * @param action Called for each ad break with its index and the ad break
 */
internal inline fun Iterable<VmapAdBreak>.forEachAdBreak(
    adPlaybackState: AdPlaybackState,
    action: (AdBreakIndex, VmapAdBreak) -> Unit,
) {
    // Positions in this list are used as ad group indices, so the two must share order. Breaks
    // past adGroupCount are skipped: five breaks against three ad groups call action only for
    // indices 0 to 2.
    forEachIndexed { index, vmapAdBreak ->
        if (index < adPlaybackState.adGroupCount) {
            action(AdBreakIndex(index), vmapAdBreak)
        }
    }
}

/**
 * Converts a VmapAdBreak to an AdBreak.
 *
 * @param adBreakIndex The index of this ad break
 * @return The converted AdBreak
 */
internal fun VmapAdBreak.toAdBreak(adBreakIndex: AdBreakIndex): AdBreak = AdBreak(
    adsProviderType = AdsProviderType.CSAI,
    adsProviderName = AdsProviderName.FREE_WHEEL,
    startTime = startTimeMs.milliseconds,
    index = adBreakIndex,
    trackedAdsCount = ads.filter { it.adType.isTrackedAd }.size,
)
