/*
 * Returns a copy of the current language tracks with the selected subtitle size replaced, or null
 * when there are no tracks.
 */
package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.SubtitleSize

internal class LocalPlayerImplLanguageTracksClosure : suspend (LanguageTracks?, SubtitleSize?) -> LanguageTracks? {

    override suspend fun invoke(currentTracks: LanguageTracks?, subtitleSize: SubtitleSize?): LanguageTracks? =
        currentTracks?.copy(selectedSubtitleSize = subtitleSize)
}
