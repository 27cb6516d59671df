package se.tv4.nordicplayer.ads

import android.net.Uri

/**
 * clickThroughUri may be null, while id and imageUri are always required.
 */
data class PauseAdData(
    val id: String,
    val imageUri: Uri,
    val clickThroughUri: Uri?,
    /**
     * Internal data for player implementation. Do not touch this unless you
     * know what you are doing.
     */
    val adProviderData: Any
)
