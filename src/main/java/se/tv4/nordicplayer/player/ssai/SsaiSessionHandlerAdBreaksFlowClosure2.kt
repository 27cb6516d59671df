package se.tv4.nordicplayer.player.ssai

import se.tv4.nordicplayer.video.SeekHandlerAdBreak

/**
 * Combines two lists of ad breaks, preferring the first one, then the second one,
 * and falling back to an empty list when both are missing.
 */
internal class SsaiSessionHandlerAdBreaksFlowClosure2 :
    suspend (List<SeekHandlerAdBreak>?, List<SeekHandlerAdBreak>?) -> List<SeekHandlerAdBreak> {
    override suspend operator fun invoke(
        upstream: List<SeekHandlerAdBreak>?,
        fromProtectedTarget: List<SeekHandlerAdBreak>?
    ): List<SeekHandlerAdBreak> = (upstream ?: fromProtectedTarget).orEmpty()
}
