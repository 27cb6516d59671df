/*
 * Custom data sent with a cast: an asset id, a current time, and optional tokens and language and
 * text-track preferences. Only assetId, currentTime and ifaType have no default, so callers must
 * pass them.
 */
package se.tv4.cc3.dto.cc3

data class CustomCastData(
        val assetId: String,
        val currentTime: Double?,
        val sessionToken: String? = null,
        val refreshToken: String? = null,
        val preferredAudioLanguage : String? = null,
        val preferredTextTrackLanguage : String? = null,
        val enableTextTrack: Boolean = false,
        val remainingAdImmunity: Double? = null,
        val ifa: String? = null,
        val ifaType: String?
) : SendableCastMessage
