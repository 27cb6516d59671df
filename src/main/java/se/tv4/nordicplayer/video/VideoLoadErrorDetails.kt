/*
 * Gathers what is known about one asset's failed load: category, optional type and code, message
 * and display texts, background artwork, countdown, live flag and streaming locations.
 */
package se.tv4.nordicplayer.video

import se.tv4.nordicplayer.state.ErrorCategory

data class VideoLoadErrorDetails(
    val assetId: String,
    val category: ErrorCategory,
    val errorType: ErrorType?,
    val errorCode: String? = null,
    val message: String? = null,
    val title: String? = null,
    val labelText: String? = null,
    val backgroundImageBlurHash: String? = null,
    val backgroundImageUrl: String? = null,
    val color: String? = null,
    val countdown: Long? = null,
    val isLive: Boolean = false,
    val streamingLocations: List<StreamingLocation> = emptyList(),
    val playUrl: String? = null
)
