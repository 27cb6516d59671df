/*
 * Checks two pure rules without a player: canSeekLiveStream, which decides whether seeking is
 * offered on a live stream, and toPlaybackEpoch, which turns stored window data into the epoch's
 * start time and position.
 */
package se.tv4.nordicplayer.player

import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.tv4.nordicplayer.video.LiveSsaiStreamInfo
import se.tv4.nordicplayer.video.SsaiStreamInfo
import se.tv4.nordicplayer.video.StreamSwitchType

/** The rules under the live jobs: seeking an ended live stream, and where a live window starts. */
class LiveRulesTest {
    @Test
    fun anEndedLiveStreamCannotBeSeekedWhilePlayingAtItsEnd() {
        fun info(ended: Boolean, durationMs: Long? = 60_000) = SsaiStreamInfo(durationMs, emptyList(), LiveSsaiStreamInfo(ended))
        assertTrue(canSeekLiveStream(info(ended = false), false, StreamSwitchType.LIVE, 70_000))
        assertTrue(canSeekLiveStream(info(ended = true), false, StreamSwitchType.LIVE, 59_000))
        // Ended and playing with a 60 s duration, 59 s can still seek but 60 s, at the end,
        // cannot; an ended stream with no duration cannot seek at all.
        assertFalse(canSeekLiveStream(info(ended = true), false, StreamSwitchType.LIVE, 60_000))
        assertFalse(canSeekLiveStream(info(ended = true, durationMs = null), false, StreamSwitchType.LIVE, 1_000))
        // paused, or on the start-over or origin stream, seeking stays open
        assertTrue(canSeekLiveStream(info(ended = true), true, StreamSwitchType.LIVE, 60_000))
        assertTrue(canSeekLiveStream(info(ended = true), false, StreamSwitchType.START, 60_000))
    }

    @Test
    fun aChannelsWindowStartMovesWithTheClockAndAnEventsStaysAtTheStream() {
        val now = Clock.System.now()
        val data = PlaybackEpochData(
            initialWindowStartTime = now - 60.seconds,
            initialWindowStartTimeTimestamp = now - 10.seconds,
            currentWindowStartTime = now - 30.seconds,
            duration = 20.seconds,
        )
        val channel = data.toPlaybackEpoch(isLive = true, isChannel = true, rawPosition = 5.seconds)
        // A channel's window start moves on by the time since its timestamp: now − 60 s plus the
        // 10 s elapsed since now − 10 s gives now − 50 s, compared in whole seconds because the
        // conversion may read the clock slightly later.
        assertEquals((now - 50.seconds).epochSeconds, channel.startTime!!.epochSeconds)
        assertEquals(channel.startTime!! + 5.seconds, channel.position)
        // An event keeps currentWindowStartTime as it is; not live, or a null isChannel, gives no
        // start time.
        assertEquals(now - 30.seconds, data.toPlaybackEpoch(isLive = true, isChannel = false, rawPosition = null).startTime)
        assertNull(data.toPlaybackEpoch(isLive = false, isChannel = true, rawPosition = 5.seconds).startTime)
        assertNull(data.toPlaybackEpoch(isLive = true, isChannel = null, rawPosition = 5.seconds).startTime)
    }
}
