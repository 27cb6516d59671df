/*
 * Picks a raw playhead in milliseconds, preferring a pending seek's target over the player's
 * position, and wraps it as a RawTime.
 */
package se.tv4.nordicplayer.player

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import se.tv4.nordicplayer.video.RawTime

internal class LocalPlayerImplRawPositionWithPendingSeekClosure :
    suspend (Long?, LocalPlayerImpl.PendingSeek?) -> RawTime? {

    override suspend fun invoke(currentRawPositionMs: Long?, pendingSeek: LocalPlayerImpl.PendingSeek?): RawTime? {
        // A pending seek target takes precedence over the current position
        val currentPlayerPosition = pendingSeek?.playheadMs ?: currentRawPositionMs ?: return null

        // For example, 90000 ms becomes a RawTime of 90 seconds.
        return RawTime(currentPlayerPosition.toDuration(DurationUnit.MILLISECONDS))
    }
}
