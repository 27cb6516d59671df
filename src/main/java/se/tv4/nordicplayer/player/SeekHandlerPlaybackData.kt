package se.tv4.nordicplayer.player

import androidx.compose.runtime.Stable
import kotlin.time.Duration

/**
 * Basic playback data for seek handling.
 */
@Stable
data class SeekHandlerPlaybackData(
    /** SSAI session ID. */
    val sessionId: String?,

    /** Asset ID of played video. */
    val assetId: String,

    /** Duration of the content. */
    val contentDurationMs: Long?,

    /** Current playhead position. */
    val playheadMs: Long?,

    /** Position epoch. */
    val positionEpoch: Duration?,

    /** Whether playback can skip ads. */
    val canSkipAds: Boolean?,
)
