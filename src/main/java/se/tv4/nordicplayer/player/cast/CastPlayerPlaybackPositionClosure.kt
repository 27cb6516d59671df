package se.tv4.nordicplayer.player.cast

import se.tv4.nordicplayer.video.ContentTime
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Prefers the locally set position over the position reported by the receiver.
 */
internal class CastPlayerPlaybackPositionClosure : suspend (ContentTime?, Long?) -> ContentTime? {
    override suspend fun invoke(playbackPositionOnReceiver: ContentTime?, locallySetPosition: Long?): ContentTime? {
        // Null only if both are null; receiver time is truncated to whole milliseconds, so 1500.7
        // ms becomes 1500.
        val newPosition = locallySetPosition ?: playbackPositionOnReceiver?.value?.inWholeMilliseconds
        return newPosition?.let { ContentTime(it.toDuration(DurationUnit.MILLISECONDS)) }
    }
}
