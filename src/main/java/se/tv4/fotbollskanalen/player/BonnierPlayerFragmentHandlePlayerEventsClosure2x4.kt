package se.tv4.fotbollskanalen.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class BonnierPlayerFragmentHandlePlayerEventsClosure2x4(
    private val fragment: BonnierPlayerFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.player?.playbackPosition?.collectLatest { time ->
            // Progress is only reported for content, not while an ad is playing
            if (time != null && !fragment.isPlayingAd) {
                val positionMillis = time.value.inWholeMilliseconds
                // The duration is read fresh on every position update, so a later change in length
                // is picked up.
                val durationMillis = fragment.player?.contentDuration?.value?.value?.inWholeMilliseconds

                // A position that arrives before the duration is known is dropped, not held back,
                // so the first reports may be skipped.
                if (durationMillis != null) {
                    fragment.onProgress(positionMillis, durationMillis)
                }
            }
        }
    }
}
