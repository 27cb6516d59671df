/*
 * Converts Prism ad breaks into seek handler breaks for the current stream position, producing one
 * output per input in the same order.
 */
package se.tv4.nordicplayer.ads.prism

import se.tv4.nordicplayer.ads.prism.data.PrismAdBreak
import se.tv4.nordicplayer.video.SeekHandlerAdBreak

internal class PrismAdsProviderSeekHandlerAdBreaksClosure : suspend (List<PrismAdBreak>, StreamPosition) -> List<SeekHandlerAdBreak> {
    /**
     * An empty list yields an empty list. The position's variant applies to every break alike.
     */
    override suspend fun invoke(list: List<PrismAdBreak>, position: StreamPosition): List<SeekHandlerAdBreak> {
        // VOD breaks pass only start and end, so their relative bounds fall back to the defaults
        // in SeekHandlerAdBreak.
        return list.map { pab ->
            when (position) {
                // Live breaks keep their absolute times and are positioned relative to the stream window
                is StreamPosition.Live -> SeekHandlerAdBreak(
                    pab.start,
                    pab.relativeAdBreakStart(position),
                    pab.end,
                    pab.relativeAdBreakEnd(position)
                )
                is StreamPosition.VOD -> SeekHandlerAdBreak(
                    start = pab.start,
                    end = pab.end
                )
            }
        }
    }
}
