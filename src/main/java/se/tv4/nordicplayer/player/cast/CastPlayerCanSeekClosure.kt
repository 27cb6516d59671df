package se.tv4.nordicplayer.player.cast

import se.tv4.nordicplayer.player.VideoAd

/**
 * Whether seeking is possible, given the current ad and the cast device's seek support.
 */
internal class CastPlayerCanSeekClosure : suspend (Boolean, VideoAd?, Boolean?) -> Boolean {
    override suspend fun invoke(
        isLive: Boolean,
        ad: VideoAd?,
        castDeviceCanSeekInLive: Boolean?,
    ): Boolean = if (isLive) {
        ad == null || castDeviceCanSeekInLive == true
    } else {
        false
    }
}
