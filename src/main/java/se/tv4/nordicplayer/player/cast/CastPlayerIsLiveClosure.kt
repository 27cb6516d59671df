/*
 * Reports whether cast playback counts as live, where channels are never treated as live.
 */
package se.tv4.nordicplayer.player.cast

import se.tv4.cc3.dto.cc3.CastAssetMetadata
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.VideoType

/**
 * Uses the receiver's asset metadata when present, otherwise the locally started [PlayVideo].
 */
internal class CastPlayerIsLiveClosure : suspend (CastAssetMetadata?, PlayVideo?) -> Boolean {
    override suspend fun invoke(asset: CastAssetMetadata?, video: PlayVideo?): Boolean {
        return if (asset == null) {
            // Example: a live video of type CHANNEL gives false, and a null video also gives
            // false.
            video?.videoPlayback?.video?.isLive == true && video.videoPlayback.video.type != VideoType.CHANNEL
        } else {
            !asset.isChannel() && asset.isLive == true
        }
    }
}
