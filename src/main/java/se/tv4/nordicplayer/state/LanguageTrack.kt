/*
 * Describes a language track; an all-default instance stands for subtitles turned off.
 */
package se.tv4.nordicplayer.state

data class LanguageTrack(
    val languageCode: String? = null,
    val trackId: Long? = null,
    val role: LanguageRole = LanguageRole.DEFAULT,
    val isFallback: Boolean = false
)
