/*
 * Converts the player's raw playhead position to content time, then returns the min of that and
 * the buffer position.
 */
package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.ads.AdsProvider
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.min

internal class LocalPlayerImplPlaybackPositionClosure : suspend (RawTime, ContentTime, AdsProvider?) -> ContentTime? {

    override suspend fun invoke(playerPosition: RawTime, bufferPosition: ContentTime, adsProvider: AdsProvider?): ContentTime? {
        // With no ads provider, or a null conversion result, the raw value is reused unchanged as
        // content time.
        val currentContentPosition =
            adsProvider?.getContentTimeFromRawTime(playerPosition) ?: ContentTime(playerPosition.value)

        return min(
            currentContentPosition,
            bufferPosition
        )
    }
}
