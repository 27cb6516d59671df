package se.tv4.nordicplayer.ads

import kotlin.time.Duration
import se.tv4.nordicplayer.video.AdBreakIndex

/**
 * Holds metadata of a single ad break.
 *
 * @property adsProviderType The [AdsProviderType] of this ad break.
 * @property adsProviderName The [AdsProviderName] of this ad break.
 * @property startTime The scheduled position within the stream's content when the ad should be played.
 * @property index The [AdBreakIndex] of this ad break.
 * @property trackedAdsCount The number of ads in this ad break that report tracking callbacks.
 * @property url URL of the ad server response, or null.
 * @property tag Ad tag of this ad break, or null.
 */
public data class AdBreak internal constructor(
    public val adsProviderType: AdsProviderType,
    public val adsProviderName: AdsProviderName,
    public val startTime: Duration,
    public val index: AdBreakIndex,
    public val trackedAdsCount: Int,
    public val url: String? = null,
    public val tag: Long? = null,
)
