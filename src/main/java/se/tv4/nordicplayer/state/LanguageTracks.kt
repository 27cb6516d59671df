/*
 * Holds the audio and subtitle tracks on offer, the chosen ones and the subtitle size, and works
 * out whether each chosen track's language code is found in its list.
 */
package se.tv4.nordicplayer.state

data class LanguageTracks(
    val audioLanguages: List<LanguageTrack> = emptyList(),
    val subtitleLanguages: List<LanguageTrack> = emptyList(),
    val selectedAudioLanguage: LanguageTrack? = null,
    val selectedSubtitleLanguage: LanguageTrack? = null,
    val selectedSubtitleSize: SubtitleSize? = null,
) {
    /**
     * Matches by language code, not by object; false when nothing is selected or its code is null.
     */
    val anyAudioLanguageTrackSelected
        get() =
            audioLanguages.any {
                it.languageCode ==
                    selectedAudioLanguage?.languageCode
            } && selectedAudioLanguage?.languageCode != null
    /**
     * Same test as the audio check, using let; a null selection or code gives false.
     */
    val anySubtitleLanguageTrackSelected
        get() =
            selectedSubtitleLanguage?.languageCode?.let { selected ->
                subtitleLanguages.any { it.languageCode == selected }
            } ?: false
}
