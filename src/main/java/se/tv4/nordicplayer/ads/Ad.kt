package se.tv4.nordicplayer.ads

import android.net.Uri
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.TrackedAdIndex

/**
 * Holds metadata of a single ad in an [AdBreak].
 *
 * @property adBreak The [AdBreak] this ad belongs to.
 * @property type The [AdType] of this ad.
 * @property creativeIndex The [AdIndex] of this ad within the break.
 * @property trackedAdIndex The [TrackedAdIndex] of this ad within the break, or null.
 * @property position The [AdPosition] of this ad within the ad break.
 * @property durationMs Duration of the ad in milliseconds, or null.
 * @property universalAdId An identifier for the ad, or null.
 * @property campaignId An identifier for the ad campaign, or null.
 * @property source The [AdSource] of this ad.
 * @property title Title of the ad.
 * @property csaiBitrateKbps Bitrate of the ad stream in Kb/s, or null.
 * @property clickThroughUri Uri of the landing page of this ad, or null.
 * @property params Additional params of the ad. Defaults to a map holding the universal ad id.
 */
public data class Ad internal constructor(
    public val adBreak: AdBreak,
    public val type: AdType,
    public val creativeIndex: AdIndex,
    public val trackedAdIndex: TrackedAdIndex?,
    public val position: AdPosition,
    public val durationMs: Long?,
    public val universalAdId: String?,
    public val campaignId: String?,
    public val source: AdSource,
    public val title: String?,
    @get:JvmName("getCsaiBitrateKbps") public val csaiBitrateKbps: Long? = null,
    public val clickThroughUri: Uri?,
    public val params: Map<String, String> = mapOf("universalAdId" to (universalAdId ?: "")),
)
