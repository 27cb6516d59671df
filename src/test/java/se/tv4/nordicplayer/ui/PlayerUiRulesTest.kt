/*
 * Checks the pure rules behind the player screen, each through a few chosen inputs and their
 * expected outputs. Robolectric runs these checks on the JVM.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.tv4.nordicplayer.util.timeMsToDisplayString
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.SkippableMarkerType

/** The rules the player screen rests on: time texts, positions on the seek bar, the skip button's window and TV focus order. */
@RunWith(RobolectricTestRunner::class)
class PlayerUiRulesTest {
    @Test
    fun timesShowAsHoursMinutesAndSeconds() {
        // Milliseconds round to the nearest second, half up, so 9 499 gives 00:09 and 9 500 gives
        // 00:10. Under an hour the text is zero-padded mm:ss. From an hour on it is h:mm:ss, so 3
        // 661 000 (1 h 1 min 1 s) gives 1:01:01.
        assertEquals(listOf("00:00", "00:09", "00:10", "01:05", "1:01:01"), listOf(0L, 9_499L, 9_500L, 65_000L, 3_661_000L).map { it.timeMsToDisplayString })
    }

    @Test
    fun seekBarPositionsKeepHalfTheKnobInsideBothEnds() {
        // A density of 1 makes 1 dp one pixel, so the knob is 20 px. Halfway, 15 000 of 30 000 ms
        // lands at 10 + 0.5 × 200 = 110.
        val density = Density(1f)
        // 20 px knob on a 220 px bar: times map onto 10..210 and are clamped to the duration
        assertEquals(listOf(10f, 110f, 210f, 10f, 210f),
            listOf(0L, 15_000L, 30_000L, -5L, 40_000L).map { density.timeToPosition(it, 30_000L, 220, 20.dp) })
    }

    @Test
    fun skipButtonShowsInsideLongMarkersAfterAShortDelay() {
        val marker = SkippableMarker(SkippableMarkerType.Intro, ContentTime(10.seconds), ContentTime(30.seconds))
        // The marker runs from 10 s to 30 s. At 10.5 s, half a second in, the button is still held
        // back.
        assertFalse(marker.shouldShow(10_500, false))
        assertTrue(marker.shouldShow(12_000, false))
        // By 25 s the window has closed without the flag, but the flag set to true keeps the
        // button showing.
        assertFalse(marker.shouldShow(25_000, false))
        assertTrue(marker.shouldShow(25_000, true))
        // At 41 s, past the marker's 30 s end, even the flag does not show it.
        assertFalse(marker.shouldShow(41_000, true))
        // A 5 s recap is too short to show a button at all, even with the flag set.
        assertFalse(SkippableMarker(SkippableMarkerType.Recap, ContentTime(0.seconds), ContentTime(5.seconds)).shouldShow(2_000, true))
    }

    @Test
    fun focusMovesBetweenPresentItemsAndStopsAtTheEnds() {
        val (a, b, c) = FocusRequester.createRefs()
        // The null entry is a gap that focus skips over.
        val list = FocusItemList(a, null, b, c)
        // Moving left from a stays on a at the end, from b lands on a, and from c lands on b.
        assertEquals(listOf(a, a, b), listOf(a, b, c).map(list::getFocusLeft))
        assertEquals(listOf(b, c, c), listOf(a, b, c).map(list::getFocusRight))
    }
}
