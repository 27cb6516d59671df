package se.tv4.nordicplayer.ads.vmap.bitrate

import android.app.Application

import androidx.media3.common.AdPlaybackState
import androidx.media3.common.MediaItem

import se.tv4.nordicplayer.ads.vmap.data.VmapAdBreak
import se.tv4.nordicplayer.ads.vmap.forEachAdBreakIndex
import se.tv4.nordicplayer.ads.vmap.getAdGroup
import se.tv4.nordicplayer.ads.vmap.withAdCount
import se.tv4.nordicplayer.ads.vmap.withPlayedAd
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.AdReference

import timber.log.Timber
import se.tv4.nordicplayer.ads.vmap.data.VastAd

/**
 * Selects an ad media variant per ad according to bitrate and applies the selection to the [AdPlaybackState].
 */
internal class AdBitrateSelection(val application: Application) {
    /**
     * Keyed by unadjusted VMAP position; an entry is removed when an ad gets no variant.
     */
    private val mediaItemBitrateSelections = mutableMapOf<AdReference, AdData>()

    fun getSelectedBitrateKbpsForAdKey(adKey: AdReference): Long? = mediaItemBitrateSelections[adKey]?.bitrateKbps

    /**
     * Slots skipped by clearAds stay at the front of the group, so the first non-skipped state is
     * the offset of the current ads. It is 0 when the state is null, the group is empty, or every
     * ad is skipped.
     */
    private fun getIndexOfFirstNonSkippedAdInBreak(adBreakIndex: AdBreakIndex, adPlaybackState: AdPlaybackState?): Int {
        return adPlaybackState?.getAdGroup(adBreakIndex)?.states?.indexOfFirst {
            it != AdPlaybackState.AD_STATE_SKIPPED
        }?.takeIf { it >= 0 } ?: 0
    }

    /**
     * With states [SKIPPED, SKIPPED, AVAILABLE, AVAILABLE], ad index 1 maps to adjusted index 3.
     */
    fun getAdjustedAdIndexForAd(adReference: AdReference, adPlaybackState: AdPlaybackState): AdjustedAdIndex =
        AdjustedAdIndex(getIndexOfFirstNonSkippedAdInBreak(adReference.adBreakIndex, adPlaybackState) + adReference.adIndex.value)

    /**
     * This is the inverse of getAdjustedAdIndexForAd and must use the same AdPlaybackState to
     * round-trip.
     */
    fun getAdKeyForAdjustedAdIndex(
        adBreakIndex: AdBreakIndex,
        adjustedAdIndex: AdjustedAdIndex,
        adPlaybackState: AdPlaybackState?
    ): AdReference = AdReference(
        adBreakIndex = adBreakIndex,
        adIndex = AdIndex(adjustedAdIndex.value - getIndexOfFirstNonSkippedAdInBreak(adBreakIndex, adPlaybackState))
    )

    /**
     * Set `clearOldAds = true` to wipe old ad data, then re-add 'available' ads.
     * Returns null when ads are to be cleared but no bitrate change is required.
     */
    fun getAdPlaybackStateForAdBitrate(
        bitrateKbps: Long?,
        adPlaybackState: AdPlaybackState,
        adBreaks: List<VmapAdBreak>,
        playedAdBreakIndices: Set<AdBreakIndex>,
        playedAds: Set<AdReference>,
        clearOldAds: Boolean = false,
        forceReselection: Boolean = false,
        contentPositionMs: Long
    ): AdPlaybackState? {
        // Without clearOldAds, variants are always applied to the given state. With it, selection
        // runs only if forced or a change is found: remaining ads are skipped, fresh slots are
        // appended, and then they are filled.
        return when {
            (!clearOldAds || forceReselection || checkAdBitrateChangesRequired(
                adBreaks,
                playedAdBreakIndices,
                playedAds,
                bitrateKbps,
                contentPositionMs,
                adPlaybackState
            )) -> addSelectedBitrateAdVariants(
                adBreaks,
                playedAdBreakIndices,
                playedAds,
                bitrateKbps,
                if (clearOldAds) reserveSpaceForNewAds(
                    adBreaks, playedAdBreakIndices, clearAds(adPlaybackState, playedAdBreakIndices), contentPositionMs
                ) else adPlaybackState,
                contentPositionMs
            )

            else -> null
        }
    }

    /**
     * Returns true at the first ad that has media files but no recorded selection. This is checked
     * before the played test, so it applies to played ads too. It also returns true for an
     * unplayed ad whose chosen URL would change. Breaks beyond adGroupCount are ignored.
     */
    private fun checkAdBitrateChangesRequired(
        adBreaks: List<VmapAdBreak>,
        playedAdBreakIndices: Set<AdBreakIndex>,
        playedAds: Set<AdReference>,
        bitrateKbps: Long?,
        contentPositionMs: Long,
        adPlaybackState: AdPlaybackState
    ): Boolean {
        adBreaks.withIndex().forEach { (indexInt, vab) ->
            if (indexInt < adPlaybackState.adGroupCount) {
                val adBreakIndex = AdBreakIndex(indexInt)
                if (!isSkippedAdBreak(playedAdBreakIndices, adBreakIndex, vab, contentPositionMs)) {
                    vab.ads.withIndex().forEach { (indexInt, ad) ->
                        val adReference: AdReference = AdReference(adBreakIndex, AdIndex(indexInt))
                        val adUrlOld = mediaItemBitrateSelections.get(adReference)?.url
                        if (adUrlOld == null && ad.mediaFiles.isNotEmpty()) return true
                        if (playedAds.contains(adReference)) {
                            // Already played unmodifiable ad
                        } else {
                            val adUrlNew = ad.getAdDataForBandwidth(bitrateKbps)?.url

                            if (adUrlNew != adUrlOld) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Played breaks are left untouched. Only unavailable or available slots become skipped, so
     * played, error and skipped slots keep their state.
     */
    fun clearAds(adPlaybackState: AdPlaybackState, playedAdBreakIndices: Set<AdBreakIndex>): AdPlaybackState {
        var result = adPlaybackState
        adPlaybackState.forEachAdBreakIndex { adBreakIndex ->
            if (playedAdBreakIndices.contains(adBreakIndex)) return@forEachAdBreakIndex
            adPlaybackState.getAdGroup(adBreakIndex).states.forEachIndexed { index, state ->
                if (state == AdPlaybackState.AD_STATE_UNAVAILABLE || state == AdPlaybackState.AD_STATE_AVAILABLE) {
                    result = result.withSkippedAd(adBreakIndex = adBreakIndex, adjustedAdIndex = AdjustedAdIndex(index))
                }
            }
        }
        return result
    }

    /**
     * The old slots stay in place, so the new ones start after them. For example, a count of 3
     * plus 2 ads gives 5 slots.
     */
    private fun reserveSpaceForNewAds(
        adBreaks: List<VmapAdBreak>,
        playedAdBreakIndices: Set<AdBreakIndex>,
        adPlaybackState: AdPlaybackState,
        contentPositionMs: Long
    ): AdPlaybackState {
        var final = adPlaybackState
        adBreaks.withIndex().forEach { (indexInt, vab) ->
            if (indexInt < adPlaybackState.adGroupCount) {
                val adBreakIndex = AdBreakIndex(indexInt)
                if (isSkippedAdBreak(playedAdBreakIndices, adBreakIndex, vab, contentPositionMs)) {
                    // Already played - no selection required
                    return@forEach
                }

                // Retain ads that have already been played and ensure AdPlaybackState has space for each ad.
                final = final.withAdCount(adBreakIndex, final.getAdGroup(adBreakIndex).count + vab.ads.size)
            }
        }
        return final
    }

    private fun addSelectedBitrateAdVariants(
        adBreaks: List<VmapAdBreak>,
        playedAdBreakIndices: Set<AdBreakIndex>,
        playedAds: Set<AdReference>,
        bitrateKbps: Long?,
        adPlaybackState: AdPlaybackState,
        contentPositionMs: Long
    ): AdPlaybackState {
        var final = adPlaybackState
        adBreaks.withIndex().forEach { (indexInt, vab) ->
            if (indexInt < adPlaybackState.adGroupCount) {
                val adBreakIndex = AdBreakIndex(indexInt)
                if (isSkippedAdBreak(playedAdBreakIndices, adBreakIndex, vab, contentPositionMs)) {
                    return@forEach
                }
                vab.ads.withIndex().forEach hlsload@{ (indexInt, ad) ->
                    // Iterate ads contained within each ad break, selecting a suitably bitrated ad version for each ad
                    val adReference: AdReference = AdReference(adBreakIndex, AdIndex(indexInt))

                    if (playedAds.contains(adReference)) {
                        // Already played ad, unmodifiable, no selection required
                        return@hlsload
                    }

                    val adData: AdData? = ad.getAdDataForBandwidth(bitrateKbps)
                    val adjustedAdIndex = getAdjustedAdIndexForAd(adReference, final)

                    Timber.d("Switch for $bitrateKbps kbps to media item $adData")
                    val adGroup = final.getAdGroup(adBreakIndex)
                    if (adjustedAdIndex.value >= adGroup.count) {
                        Timber.e("Adjusted ad index $adjustedAdIndex is after adGroup size ${adGroup.count}")
                    }
                    // Marking the slot played and dropping the selection leaves the old URL null.
                    // The change check then sees no change for an ad without media files.
                    final = if (adData == null) {
                        final.withPlayedAd(adBreakIndex, adjustedAdIndex)
                            .also { mediaItemBitrateSelections.remove(adReference) }
                    } else {
                        final.withAvailableAdMediaItem(
                            adBreakIndex = adBreakIndex,
                            adjustedAdIndex = adjustedAdIndex,
                            mediaItem = MediaItem.fromUri(adData.url)
                        ).also { mediaItemBitrateSelections[adReference] = adData }
                    }
                }
                val skipCount = getIndexOfFirstNonSkippedAdInBreak(adBreakIndex, final)
                val states = final.getAdGroup(adBreakIndex).states
                Timber.d("Ad group #$indexInt skip count: $skipCount, states: ${states.joinToString()}")
            }
        }
        return final
    }

    /**
     * A break starting exactly at contentPositionMs is not skipped.
     */
    private fun isSkippedAdBreak(
        playedAdBreakIndices: Set<AdBreakIndex>,
        adGroupIndex: AdBreakIndex,
        vab: VmapAdBreak,
        contentPositionMs: Long,
    ) = playedAdBreakIndices.contains(adGroupIndex) || vab.startTimeMs < contentPositionMs
}

private fun AdPlaybackState.withSkippedAd(
    adBreakIndex: AdBreakIndex,
    adjustedAdIndex: AdjustedAdIndex,
): AdPlaybackState = withSkippedAd(adBreakIndex.value, adjustedAdIndex.value)

private fun AdPlaybackState.withAvailableAdMediaItem(
    adBreakIndex: AdBreakIndex,
    adjustedAdIndex: AdjustedAdIndex,
    mediaItem: MediaItem,
): AdPlaybackState = withAvailableAdMediaItem(adBreakIndex.value, adjustedAdIndex.value, mediaItem)

/**
 * With files at 500, 1500 and 3000 kbps, a bandwidth of 2000 picks 1500, and both 300 and null
 * pick 500. Files with a null bitrate never pass the filter and rank last in the fallback.
 */
internal fun VastAd.getAdDataForBandwidth(bandwidthBitrate: Long?): AdData? {
    // Get the highest bitrate that is at most the bandwidth bitrate
    val adFile = mediaFiles
        .filter { it.bitrateKbps != null && bandwidthBitrate != null && it.bitrateKbps <= bandwidthBitrate }
        .maxByOrNull { it.bitrateKbps ?: 0L }
        ?: mediaFiles.minByOrNull { it.bitrateKbps ?: Long.MAX_VALUE } // Get the lowest bitrate
        ?: mediaFiles.firstOrNull()

    return adFile?.let { AdData(url = it.url, bitrateKbps = it.bitrateKbps) }
}
