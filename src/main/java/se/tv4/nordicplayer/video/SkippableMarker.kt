/*
 * A typed span of content time, given as a start and a duration.
 */
package se.tv4.nordicplayer.video

data class SkippableMarker(
    val type: SkippableMarkerType,
    val startTime: ContentTime,
    val duration: ContentTime,
) {

    override fun toString(): String {
        return "SkippableMarker(type=$type, startTime=$startTime, duration=$duration)"
    }
}
