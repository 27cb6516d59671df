/*
 * Snapshot of the stream type and URLs; every field starts null.
 */
package se.tv4.nordicplayer.player

internal data class StreamData(
    val type: StreamType? = null,
    val resolvedUrl: String? = null,
    val originalUrl: String? = null,
    val originalSSAIVodAccessUrl: String? = null,
)
