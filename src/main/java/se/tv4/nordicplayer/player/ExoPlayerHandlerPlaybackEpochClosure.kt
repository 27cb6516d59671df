/*
 * Adapts toPlaybackEpoch to a four-argument suspend function for combine; the fourth value is the
 * raw position added to the resolved start time.
 */
package se.tv4.nordicplayer.player

import kotlin.time.Duration

internal class ExoPlayerHandlerPlaybackEpochClosure :
    suspend (Boolean?, Boolean?, PlaybackEpochData, Duration?) -> PlaybackEpoch {
    override suspend fun invoke(
        isLive: Boolean?,
        isChannel: Boolean?,
        data: PlaybackEpochData,
        durationFromContentDuration: Duration?,
    ): PlaybackEpoch = data.toPlaybackEpoch(
        isLive = isLive,
        isChannel = isChannel,
        rawPosition = durationFromContentDuration,
    )
}
