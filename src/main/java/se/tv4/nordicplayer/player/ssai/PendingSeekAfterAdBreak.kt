/*
 * Pairs a seek target with an ad break's tag and end times, in stream time and, when known, epoch
 * time.
 */
package se.tv4.nordicplayer.player.ssai

internal data class PendingSeekAfterAdBreak(
    val seekAfterAdBreakTimeMs: LiveSeekResult,
    val adBreakTag: Long,
    val ongoingAdBreakEndMsStream: Long,
    val ongoingAdBreakEndMsEpoch: Long?,
)
