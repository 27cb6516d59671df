package se.tv4.nordicplayer.player.cast

import se.tv4.nordicplayer.player.VideoAd

/**
 * Whether seeking is possible: the receiver allows seeking, and no ad is playing or ads can be skipped.
 */
internal class CastPlayerCanSeekClosure : suspend (Boolean, VideoAd?, Boolean?) -> Boolean {
    override suspend fun invoke(
        receiverCanSeek: Boolean,
        ad: VideoAd?,
        canSkipAds: Boolean?,
    ): Boolean = if (receiverCanSeek) {
        // A null canSkipAds counts as not skippable, so seeking is blocked during any ad.
        ad == null || canSkipAds == true
    } else {
        false
    }
}
