/*
 * Plays a live asset served from streamStart and walks it through its window: at the edge, a seek
 * inside the window, back to the edge, over to the start-over stream and back to live. The current
 * media item's manifest path tells whether /live.mpd or /start.mpd is playing.
 */
package se.tv4.nordicplayer.player

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A live asset through Player.startAsset: the live window, its edge, start-over and the switch back to live. */
internal class LivePlayerTest : PlayerServerTestBase() {
    /**
     * Truncated to whole seconds so the window start the player reports can be compared to the
     * millisecond.
     */
    private val streamStart = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60)

    init {
        serveLive(streamStart)
    }

    private val LocalPlayerImpl.manifest get() = exoPlayer.currentMediaItem?.localConfiguration?.uri?.path

    @Test
    fun liveAssetPlaysAtTheEdgeSeeksInItsWindowAndStartsOver() {
        val player = createPlayer()
        player.startAndWait("live") { player.isAtLiveEdge.value && player.exoPlayer.isPlaying }

        assertTrue(player.isLive.value)
        assertTrue(player.canSeekToLive.value)
        assertTrue(player.canStartLiveFromBeginning.value)
        assertTrue(paths("/streaminfo").isNotEmpty())
        val epoch = player.playbackEpoch.value
        val windowStart = epoch.startTime!!
        assertEquals(streamStart.toEpochMilli(), windowStart.toEpochMilliseconds())
        assertEquals(windowStart, player.liveWindowStart.value)
        val windowMs = epoch.duration!!.inWholeMilliseconds
        val start = windowStart.toEpochMilliseconds()
        // The reference time is 10 s before the window start: 5 s after it is still before the
        // window, 20 s after is 10 s inside, and windowMs + 20 s is 10 s past the window's end.
        assertEquals(WindowComparisonResult.BEFORE, player.getPositionRelationToLiveWindow(5_000, start - 10_000))
        assertEquals(WindowComparisonResult.INSIDE, player.getPositionRelationToLiveWindow(20_000, start - 10_000))
        assertEquals(WindowComparisonResult.AFTER, player.getPositionRelationToLiveWindow(windowMs + 20_000, start - 10_000))

        player.seekToLiveTime(windowStart + 10.seconds)
        waitFor("position back in the window") { player.exoPlayer.contentPosition in 10_000..14_000 && !player.isAtLiveEdge.value }
        player.seekToLiveTime(windowStart + player.playbackEpoch.value.duration!!)
        waitFor("the live edge again") { player.isAtLiveEdge.value }

        player.seek(SeekPoint.START)
        waitFor("the start-over stream") { player.manifest == "/start.mpd" && player.exoPlayer.isPlaying }
        assertTrue(player.exoPlayer.contentPosition < 10_000)
        assertFalse(player.isAtLiveEdge.value)

        player.seek(SeekPoint.LIVE)
        waitFor("the live stream") { player.manifest == "/live.mpd" && player.isAtLiveEdge.value }
        player.destroy()
    }
}
