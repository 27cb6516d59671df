/*
 * Applies a candidate bitrate to the loader's ad playback state at the player's current content
 * position.
 */
package se.tv4.nordicplayer.ads.vmap

internal class VmapAdsLoaderStartBitrateChangeNecessaryDetectionClosure1x2(
    private val loader: VmapAdsLoader,
) : suspend (Long?) -> Unit {
    override suspend fun invoke(candidate: Long?) {
        val position = loader.currentPlayer?.contentPosition
        // A null candidate, or a null position when there is no current player, skips the update.
        if (candidate == null || position == null) return
        loader.updateAdPlaybackStateForBitrate(candidate, position)
    }
}
