/*
 * Preload progress is one of three states, and only Preloading and Preloaded carry an asset id.
 */
package se.tv4.nordicplayer.player

sealed class PreloadState {
    /**
     * NoPreload keeps this default, so it reports a null asset id.
     */
    open val assetId: String? = null

    data class Preloading(override val assetId: String) : PreloadState()

    data class Preloaded(override val assetId: String) : PreloadState()

    data object NoPreload : PreloadState()
}
