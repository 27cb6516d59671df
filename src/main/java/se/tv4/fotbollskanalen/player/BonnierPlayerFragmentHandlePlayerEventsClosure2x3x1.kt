package se.tv4.fotbollskanalen.player

internal class BonnierPlayerFragmentHandlePlayerEventsClosure2x3x1(
    private val fragment: BonnierPlayerFragment,
) : suspend (Float) -> Unit {
    /**
     * The comparison is exact, so even a tiny nonzero volume reports unmuted.
     */
    override suspend fun invoke(volume: Float) {
        // A volume of zero counts as muted.
        fragment.onAudioChanged(volume == 0f)
    }
}
