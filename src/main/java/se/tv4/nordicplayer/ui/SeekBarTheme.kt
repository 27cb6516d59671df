package se.tv4.nordicplayer.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Theme to customise the SeekBar composable.
 * @param scrubberSize Visual size of the scrubber.
 * @param playedPartColor Color of the played part of the bar, or null.
 * @param useNewsShortScrubbing Whether the news scrubbing style is used.
 * @param noPadding Whether the SeekBar is laid out without padding.
 */
data class SeekBarTheme(
	val scrubberSize: Dp = 20.dp,
	val playedPartColor: Color? = null,
	val useNewsShortScrubbing: Boolean = false,
	val noPadding: Boolean = false,
)
