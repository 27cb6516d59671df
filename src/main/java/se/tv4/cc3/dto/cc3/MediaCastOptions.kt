/*
 * Collects what is needed to cast one asset: display text, tokens, consent, ad and skip markers,
 * and times stored in milliseconds with getters in seconds. The raw language choices stay private,
 * and only blank-filtered versions are exposed.
 */
package se.tv4.cc3.dto.cc3

import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.util.toSeconds
import se.tv4.nordicplayer.video.SkippableMarker

data class MediaCastOptions(
    val assetId: String,
    private val audioLanguage: String?,
    private val subtitleLanguage: String?,
    val imageUrl: String,
    val startTimeMs: Long?,
    val durationMs: Long,
    val shouldAutoPlay: Boolean,
    val title: String,
    val subtitle: String,
    val description: String,
    val accessToken: String?,
    val refreshToken: String?,
    val gdprConsentString: String?,
    val initialAdImmunityMs: Long?,
    val userAdvertisingId: String?,
    val isLive: Boolean,
    val adBreaks: List<AdBreakMarker>,
    val skippableMarkers: List<SkippableMarker>,
){
    /**
     * A null or blank language becomes null, so " " and null both mean no preference.
     */
    val preferredAudio: String? = audioLanguage?.ifBlank { null }
    val preferredSubtitle: String? = subtitleLanguage?.ifBlank { null }

    /**
     * A null start time stays null and does not become zero seconds.
     */
    val startTimeS: Double?
        get() = startTimeMs?.toSeconds

    val initialAdImmunityS: Double?
        get() = initialAdImmunityMs?.toSeconds
}
