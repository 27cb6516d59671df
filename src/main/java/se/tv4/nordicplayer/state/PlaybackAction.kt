/*
 * Sealed set of playback commands, so a when over them can cover every case; data classes carry
 * their values and data objects carry none.
 */
package se.tv4.nordicplayer.state

sealed class PlaybackAction {
    data class SurfaceSizeChanged(
        val surfaceWidth: Int,
        val surfaceHeight: Int,
    ) : PlaybackAction()

    data class SeekToStart(
        val assetId: String,
        val sessionId: String,
    ) : PlaybackAction()

    /**
     * Has the same fields as LiveStreamSeek; the two differ only by type.
     */
    data class SeekToLive(
        val assetId: String,
        val positionMs: Long,
        val sessionId: String,
    ) : PlaybackAction()

    /**
     * Carries a position alone, with no asset or session id.
     */
    data class Seek(
        val rawPositionMs: Long,
    ) : PlaybackAction()

    data class LiveStreamSeek(
        val assetId: String,
        val positionMs: Long,
        val sessionId: String,
    ) : PlaybackAction()

    data object VideoLoop : PlaybackAction()
    data object Resume : PlaybackAction()
    data object Pause : PlaybackAction()
    data object InitialBufferingComplete : PlaybackAction()
}
