package se.tv4.nordicplayer.player

import kotlin.time.Duration

/**
 * Updates the playhead duration.
 *
 * @property localPlayer Reference to the local player for actual job of updating the playhead duration.
 */
internal class LocalPlayerImplStartWithValidManifestClosure5x1(
    private val localPlayer: LocalPlayerImpl,
) : suspend (Duration?) -> Unit {
    override suspend fun invoke(duration: Duration?) {
        // A null duration skips the update; sub-millisecond parts are dropped, so 1.9 ms becomes
        // 1.
        duration?.inWholeMilliseconds?.let {
            localPlayer.seekHandler.updatePlayheadDuration(it)
        }
    }
}
