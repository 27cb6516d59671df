/*
 * Returns the first ad when present and the second otherwise, so the first argument takes
 * priority.
 */
package se.tv4.nordicplayer.player

internal class LocalPlayerImplVideoAdClosure3 : suspend (VideoAd?, VideoAd?) -> VideoAd? {
    override suspend fun invoke(
        videoAd1: VideoAd?,
        videoAd2: VideoAd?,
    ): VideoAd? = videoAd1 ?: videoAd2
}
