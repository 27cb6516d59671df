package se.tv4.nordicplayer.ads.vmap.bitrate

import androidx.media3.common.AdPlaybackState
import androidx.media3.common.MediaItem
import se.tv4.nordicplayer.ads.vmap.data.VastAd

private fun AdPlaybackState.withSkippedAd(
    adBreakIndex: Int,
    adjustedAdIndex: AdjustedAdIndex,
): AdPlaybackState = withSkippedAd(adBreakIndex, adjustedAdIndex.value)

private fun AdPlaybackState.withAvailableAdMediaItem(
    adBreakIndex: Int,
    adjustedAdIndex: AdjustedAdIndex,
    mediaItem: MediaItem,
): AdPlaybackState = withAvailableAdMediaItem(adBreakIndex, adjustedAdIndex.value, mediaItem)

internal fun VastAd.getAdDataForBandwidth(bandwidthBitrate: Long?): AdData? {
    // Get the highest bitrate that is at most the bandwidth bitrate
    val adFile = mediaFiles
        .filter { it.bitrateKbps != null && bandwidthBitrate != null && it.bitrateKbps <= bandwidthBitrate }
        .maxByOrNull { it.bitrateKbps ?: 0L }
        ?: mediaFiles.minByOrNull { it.bitrateKbps ?: Long.MAX_VALUE } // Get the lowest bitrate
        ?: mediaFiles.firstOrNull()

    return adFile?.let { AdData(url = it.url, bitrateKbps = it.bitrateKbps) }
}
