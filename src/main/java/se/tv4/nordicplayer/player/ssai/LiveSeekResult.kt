/*
 * Closed set of outcomes for a live seek: a millisecond playhead, a seek point, a stream switch
 * with optional playhead, or the default position.
 */
package se.tv4.nordicplayer.player.ssai

import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.video.StreamSwitchType

sealed class LiveSeekResult {

    data class ToPosition(val playheadMs: Long) : LiveSeekResult()
    data class ToSeekPoint(val seekPoint: SeekPoint) : LiveSeekResult()
    data class StreamSwitchSeek(val stream: StreamSwitchType, val playheadMs: Long? = null) : LiveSeekResult()
    data object DefaultPosition : LiveSeekResult()
}
