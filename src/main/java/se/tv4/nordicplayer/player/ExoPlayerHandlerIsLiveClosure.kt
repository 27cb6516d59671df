/*
 * Combines liveness with the metadata flag: null while either is null, otherwise their logical
 * and.
 */
package se.tv4.nordicplayer.player

internal class ExoPlayerHandlerIsLiveClosure : suspend (Boolean?, Boolean?) -> Boolean? {
    override suspend fun invoke(
        isPlayableStreamLive: Boolean?,
        isChannel: Boolean?,
    ): Boolean? = isPlayableStreamLive?.let { live ->
        isChannel?.let { channel -> live && channel }
    }
}
