/*
 * Decides whether the cast session may jump to the live edge: the content must be live and seeking
 * must be allowed.
 */
package se.tv4.nordicplayer.player.cast

import se.tv4.cc3.dto.cc3.CastAssetMetadata
import se.tv4.nordicplayer.video.PlayVideo

/**
 * Uses the receiver's asset metadata when present, otherwise the locally started [PlayVideo].
 */
internal class CastPlayerCanSeekToLiveClosure : suspend (CastAssetMetadata?, PlayVideo?, Boolean) -> Boolean {
    override suspend fun invoke(asset: CastAssetMetadata?, video: PlayVideo?, canSeek: Boolean): Boolean {
        return if (asset == null) {
            // In this branch the canSeek argument is ignored, and the video's own capability flag
            // decides.
            video?.videoPlayback?.video?.isLive == true && video.videoPlayback.playbackCapabilities.canSeek
        } else {
            asset.isLive == true && canSeek
        }
    }
}
