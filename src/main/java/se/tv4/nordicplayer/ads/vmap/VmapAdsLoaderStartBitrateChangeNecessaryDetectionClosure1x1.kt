package se.tv4.nordicplayer.ads.vmap

import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.ads.ongoingAdOrNull

/**
 * Returns [candidate] only when re-resolving the ad tree is safe:
 * no ad is playing and no ad countdown is active ([adCountDown]).
 * Returns `null` otherwise so callers can skip the update.
 */
internal class VmapAdsLoaderStartBitrateChangeNecessaryDetectionClosure1x1 :
    suspend (Long?, InternalAdState, Long?) -> Long? {
    override suspend fun invoke(
        candidate: Long?,
        internalAdState: InternalAdState,
        adCountDown: Long?,
    ): Long? =
        when {
            // A null candidate passes through as null. So a null result means either blocked by an
            // ad or countdown, or nothing to apply.
            internalAdState.ongoingAdOrNull() != null -> null
            adCountDown != null -> null
            else -> candidate
        }
}
