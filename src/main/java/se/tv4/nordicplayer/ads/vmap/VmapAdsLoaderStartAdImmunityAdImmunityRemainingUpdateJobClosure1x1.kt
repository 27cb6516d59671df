package se.tv4.nordicplayer.ads.vmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Publishes the time remaining in the adImmunityTime window at ~200ms intervals.
 * Terminates when the immunity expires, emitting `null` on completion.
 */
internal class VmapAdsLoaderStartAdImmunityAdImmunityRemainingUpdateJobClosure1x1(
    private val adImmunityStartTime: Long,
    private val adImmunityTimeMs: Long,
    private val loader: VmapAdsLoader,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            val elapsed = System.currentTimeMillis() - adImmunityStartTime
            val remaining = adImmunityTimeMs - elapsed
            // Zero remaining is still published. Only a negative value clears the value to null
            // and ends the loop. For example, start 1000, window 5000 and now 4000 gives 2000.
            if (remaining < 0) {
                loader._adImmunityRemainingMs.value = null
                break
            }
            loader._adImmunityRemainingMs.value = remaining
            delay(200)
        }
    }
}
