package se.tv4.nordicplayer.player.cast

import se.tv4.cc3.dto.cc3.CastAssetMetadata
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.typeIsChannel

/**
 * Can start live from beginning if not playing channels.
 * Uses the receiver's asset metadata when present, otherwise the locally started [PlayVideo].
 */
internal class CastPlayerCanStartLiveFromBeginningClosure : suspend (CastAssetMetadata?, PlayVideo?, Boolean) -> Boolean {
    override suspend fun invoke(asset: CastAssetMetadata?, video: PlayVideo?, canSeek: Boolean): Boolean {
        return if (asset == null) {
            // A null video counts as not a channel, so only canSeek decides.
            video?.typeIsChannel() != true
        } else {
            // Unlike the fallback, metadata must also report live.
            asset.isLive == true && !asset.isChannel()
        } && canSeek
    }
}
