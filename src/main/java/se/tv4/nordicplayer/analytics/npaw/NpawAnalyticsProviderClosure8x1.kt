/*
 * Maps each ads provider type it receives to a playback type and stores it in the provider's video
 * options.
 */
package se.tv4.nordicplayer.analytics.npaw

import se.tv4.nordicplayer.ads.AdsProviderType

internal class NpawAnalyticsProviderClosure8x1(
    private val provider: NpawAnalyticsProvider,
) : suspend (AdsProviderType?) -> Unit {
    override suspend fun invoke(playbackType: AdsProviderType?) {
        // A null type leaves the stored contentPlaybackType unchanged.
        playbackType?.let {
            provider.videoOptions.contentPlaybackType = provider.getPlaybackType(playbackType)
        }
    }
}
