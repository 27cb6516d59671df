package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.isActive

/**
 * Finds the currently active skippable marker.
 *
 * Returns the first marker from [skippableMarkers] that is active at
 * [currentTime], or null if none is, if [isSkippable] is true or if
 * [playerMarkers] is false.
 */
internal class LocalPlayerImplActiveSkippableMarkerClosure3 :
  suspend (List<SkippableMarker>, ContentTime?, List<SkippableMarker>, Boolean, Boolean) -> SkippableMarker? {
  /**
   * When isSkippable is false and playerMarkers is true, the result depends only on marker order
   * and activity at currentTime.
   */
  override suspend operator fun invoke(
    skippableMarkers: List<SkippableMarker>,
    currentTime: ContentTime?,
    otherMarkers: List<SkippableMarker>,
    isSkippable: Boolean,
    playerMarkers: Boolean,
  ): SkippableMarker? =
    if (!isSkippable && playerMarkers) {
      // firstOrNull stops at the first match, so list order decides which marker wins when several
      // are active. An empty list gives null.
      skippableMarkers.firstOrNull {
        it.isActive(currentTime, otherMarkers)
      }
    } else {
      null
    }
}
