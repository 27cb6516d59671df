/*
 * Pairs an IMA ad event type with optional ad, positions and duration in milliseconds.
 */
package se.tv4.nordicplayer.ads.ima

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType

data class AdEvent(
    val type: AdEventType,
    val ad: Ad?,
    val adGroupPositionMs: Long?,
    val adPositionMs: Long?,
    val adVideoDurationMs: Long?
)
