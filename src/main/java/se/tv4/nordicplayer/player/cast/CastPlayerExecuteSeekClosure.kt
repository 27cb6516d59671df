package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.player.SeekPoint

/**
 * Seeks through the cast provider, passing the [seekPoint] along when one is given.
 */
internal class CastPlayerExecuteSeekClosure(
    private val seekPoint: SeekPoint?,
    private val player: CastPlayer,
    private val positionMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The pending position is cleared only after the provider call returns, so it stays set
        // while seeking.
        if (seekPoint == null) {
            player.castProvider.seek(positionMs)
        } else {
            player.castProvider.seek(positionMs, seekPoint)
        }

        // The seek is done, so no position is pending any more.
        player.seekOngoingToPosition.value = null
    }
}
