/*
 * Carries only a list of ad breaks, without the other session fields.
 */
package se.tv4.nordicplayer.ads.prism.data

public data class PrismAdSessionUpdate(
    val adBreaks: List<PrismAdBreak>,
)
