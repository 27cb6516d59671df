/*
 * Produces language tracks carrying the chosen subtitle size, leaving the other track settings
 * unchanged.
 */
package se.tv4.nordicplayer.player.cast

import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.SubtitleSize

/**
 * Applies the given subtitle size to the language tracks.
 */
internal class CastPlayerLanguageTracksClosure : suspend (LanguageTracks?, SubtitleSize?) -> LanguageTracks? {
    override suspend fun invoke(languageTracks: LanguageTracks?, subtitleSize: SubtitleSize?): LanguageTracks? {
        // Null tracks stay null, and a null size clears the selected size.
        return languageTracks?.copy(selectedSubtitleSize = subtitleSize)
    }
}
