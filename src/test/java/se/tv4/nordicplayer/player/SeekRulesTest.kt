/*
 * Checks the pure rules that pick where playback first seeks and how live seek answers map to
 * player seeks, with no player or network involved. playVideo builds a minimal PlayVideo that
 * varies only liveness, options, SSAI provider and start-over URL. at wraps a raw millisecond
 * position. Each test compares toInitialSeekResult or toSeekResult against the expected SeekResult
 * values.
 */
package se.tv4.nordicplayer.player

import kotlin.time.Duration.Companion.milliseconds
import org.junit.Assert.assertEquals
import org.junit.Test
import se.tv4.nordicplayer.player.ssai.LiveSeekResult
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.PlaybackOptions
import se.tv4.nordicplayer.video.RawTime
import se.tv4.nordicplayer.video.SsaiProvider
import se.tv4.nordicplayer.video.StreamProtocolType
import se.tv4.nordicplayer.video.StreamSwitchType
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoPlayback

class SeekRulesTest {
    /**
     * Everything else is fixed (an HLS stream, no ads, no end credits, a duration of 100.0), so
     * only these parameters can change the result.
     */
    private fun playVideo(
        isLive: Boolean,
        options: PlaybackOptions = PlaybackOptions(),
        ssaiProvider: SsaiProvider? = null,
        startOverManifestUrl: String? = null,
    ) = PlayVideo(
        VideoPlayback(
            sessionId = null,
            video = Video("a", "t", null, 100.0, isLive = isLive),
            streamType = StreamProtocolType.HLS,
            manifestUrl = "https://cdn.test/m.m3u8",
            adBreaks = emptyList(),
            endCreditsPosition = null,
            startOverManifestUrl = startOverManifestUrl,
            ssaiProvider = ssaiProvider,
        ),
        options,
    )

    /**
     * at(7_000) is ToPosition(RawTime(7 000 ms)).
     */
    private fun at(ms: Long) = SeekResult.ToPosition(RawTime(ms.milliseconds))

    @Test
    fun liveStartsAtTheEdgeUnlessAnotherStreamOrPositionIsAsked() {
        // Live playback with no override and no stream switch gives DefaultPosition, even with a
        // first argument of 5 000.
        assertEquals(SeekResult.DefaultPosition, playVideo(true).toInitialSeekResult(5_000))
        // An explicit override wins for live: 7 000 ms becomes at(7_000).
        assertEquals(at(7_000), playVideo(true).toInitialSeekResult(5_000, overrideStartPositionMs = 7_000))
        val start = PlaybackOptions(usedStreamSwitchType = StreamSwitchType.START)
        // A START switch with PRISM and a start-over manifest gives DefaultPosition, whereas the
        // same switch without them turns 0 into at(1) on the next line.
        assertEquals(
            SeekResult.DefaultPosition,
            playVideo(true, start, SsaiProvider.PRISM, "https://cdn.test/startover.m3u8").toInitialSeekResult(5_000),
        )
        assertEquals(at(1), playVideo(true, start).toInitialSeekResult(0))
        // An ORIGIN switch behaves the same way here: 0 becomes at(1).
        assertEquals(at(1), playVideo(true, PlaybackOptions(usedStreamSwitchType = StreamSwitchType.ORIGIN)).toInitialSeekResult(0))
        // startAtLiveEdge beats the 7 000 ms override passed as the second argument.
        assertEquals(
            SeekResult.DefaultPosition,
            playVideo(true, PlaybackOptions(startAtLiveEdge = true)).toInitialSeekResult(5_000, 7_000),
        )
    }

    @Test
    fun vodStartsPastThePrerollsOnlyWhenThoseAreSkipped() {
        // Plain VOD that starts from 0 stays at 0.
        assertEquals(at(0), playVideo(false).toInitialSeekResult(0))
        // Ignoring prerolls moves a start of 0 to 1 ms.
        assertEquals(at(1), playVideo(false, PlaybackOptions(ignorePrerolls = true)).toInitialSeekResult(0))
        // A positive ad immunity gives the same at(1), while zero immunity on the next line leaves
        // the start at 0.
        assertEquals(at(1), playVideo(false, PlaybackOptions(initialAdImmunityMs = 30_000)).toInitialSeekResult(0))
        assertEquals(at(0), playVideo(false, PlaybackOptions(initialAdImmunityMs = 0)).toInitialSeekResult(0))
        // Only a start of 0 is moved: 42 000 stays 42 000.
        assertEquals(at(42_000), playVideo(false, PlaybackOptions(ignorePrerolls = true)).toInitialSeekResult(42_000))
    }

    @Test
    fun liveSeekResultsMapToPlayerSeeks() {
        assertEquals(SeekResult.StartOver, LiveSeekResult.ToSeekPoint(SeekPoint.START).toSeekResult())
        // The 5 000 ms given with LIVE does not appear in the result.
        assertEquals(SeekResult.Live, LiveSeekResult.StreamSwitchSeek(StreamSwitchType.LIVE, 5_000).toSeekResult())
        // ORIGIN without a position gives Origin(null, true), and with 9 000 ms gives
        // Origin(RawTime(9 s), false), so in these cases the flag is true exactly when no position
        // is given.
        assertEquals(SeekResult.Origin(null, true), LiveSeekResult.StreamSwitchSeek(StreamSwitchType.ORIGIN).toSeekResult())
        assertEquals(
            SeekResult.Origin(RawTime(9_000.milliseconds), false),
            LiveSeekResult.StreamSwitchSeek(StreamSwitchType.ORIGIN, 9_000).toSeekResult(),
        )
    }
}
