/*
 * A marker is active while the position lies in start through start plus duration inclusive,
 * unless already skipped or the position is null.
 */
@file:JvmName("SkippableMarkerKt")

package se.tv4.nordicplayer.video

fun SkippableMarker.isActive(playbackPosition: ContentTime?, skipped: List<SkippableMarker>): Boolean {
    return playbackPosition != null &&
                  !skipped.contains(this) &&
                  playbackPosition.value.isLargerThanOrEquals(startTime) &&
                  playbackPosition.value.isSmallerThanOrEquals(startTime + duration.value)
}
