/*
 * Compose widget for picking a text zoom level with a stepped slider, plus helpers that map
 * between a zoom percentage and the slider's 0..1 position. The composable keeps its own slider
 * state, seeded once from sliderPosition. It reports to SelectTextSizeControlCallback only when a
 * slider gesture ends, and when the round button is pressed. VerticalLines draws marks behind the
 * slider so that each slider stop lines up with a drawn line. textZoomToSlider turns a zoom
 * percentage into a slider position, and sliderToTextZoom turns a position back into a percentage.
 */
package se.tv4.fotbollskanalen.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Card
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import se.tv4.fotbollskanalen.R
import timber.log.Timber

object SelectTextSizeControl {

    /**
     * When passed as maxZoom, 40 gives a zoom range of 60 to 140.
     */
    const val textSizeZoomMax = 40

    /**
     * Maps zoom linearly so that 100 sits at 0.5 and 100 ± maxZoom sit at the ends, then clamps to
     * 0..1. Example with maxZoom 40: 120 gives 20 / 80 + 0.5 = 0.75, and 160 gives 1.25, which is
     * clamped to 1.
     */
    fun textZoomToSlider(value: Int, maxZoom: Int): Float {
        return max(0f, min(1f, (value.toFloat() - 100f) / (maxZoom * 2f) + 0.5f))
    }

    /**
     * Inverse of textZoomToSlider: 0.5 maps to 100 and the ends map to 100 ± maxZoom, rounded and
     * clamped. Example with maxZoom 40: 0.75 gives round(80 × 0.25) + 100 = 120, and 1/12, the
     * first stop after 0 on the 13-stop slider, gives round(-33.3) + 100 = 67.
     */
    fun sliderToTextZoom(value: Float, maxZoom: Int): Int {
        return max(100 - maxZoom,
            min(100 + maxZoom,
                (maxZoom * 2 * (value - 0.5f)).roundToInt() + 100))
    }
}

@Composable
fun VerticalLines(count: Int, selectedIndex: Int) {
    // Two more lines than count, matching the Slider, whose steps count only the stops between its
    // two ends; count 11 gives 13 lines and 12 gaps.
    val itemCount = count + 2
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Stroke width is in pixels, not dp, so the lines are physically thinner on denser
        // screens.
        val lineWidth = 10f
        val spaceBetweenLines = 10.dp

        // Inset in pixels on both sides, so the first and last lines sit 10.dp in from the edges.
        val spaceValue = with(LocalDensity.current) { spaceBetweenLines.toPx() }
        // Extra length in pixels added above and below the selected line.
        val overhang = 12f
        val color = colorResource(id = R.color.text_size_text_color)
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // Lines run from 20% of the box height (height) to 80% (yStart). A selected line
            // reaches overhang pixels past both ends.
            val height = size.height * 0.20f
            val width = size.width - 2 * spaceValue
            val yStart = size.height - height
            // Even spacing across the inset width; with 13 lines, x runs from spaceValue to
            // size.width - spaceValue in 12 equal gaps.
            val spaceBetweenItems = width / (itemCount - 1)
            for (x in 0 until itemCount) {
                // the selected line extends further up and down
                val top = if (selectedIndex >= 0 && x == selectedIndex) overhang else 0f
                drawLine(
                    color,
                    start = Offset(spaceValue + (x * spaceBetweenItems), height - top),
                    end = Offset(spaceValue + (x * spaceBetweenItems), yStart + top),
                    strokeWidth = lineWidth
                )
            }
        }
    }
}

/**
 * Dp.toSp divides by the user's font scale, so text sized this way keeps the on-screen size of
 * that many dp, whatever the system font setting is.
 */
@Composable
fun dpToSp(dp: Dp): TextUnit = with(LocalDensity.current) { dp.toSp() }

@Composable
fun SelectTextSizeControl(
    sliderPosition: Float = 0.5f,
    callback: SelectTextSizeControlCallback? = null
) {
    Timber.d("selectTextSizeChanged - sliderPosition init: $sliderPosition")
    // remember keeps this value across recompositions, so a changed sliderPosition argument is
    // ignored while the control stays shown; only user input moves it.
    var sliderPositionState by remember { mutableStateOf(sliderPosition) }
    // Passed as the Slider's steps, which are the stops between its ends, so the slider has 13
    // positions 1/12 apart. VerticalLines draws the same 13 lines.
    val numberOfSteps = 11
    // The empty clickable makes the whole area consume taps, so touches on the panel do not reach
    // what lies beneath it.
    Box(
        Modifier
            .clickable { }
    ) {
        // control
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 50.dp, end = 20.dp, bottom = 20.dp),
            backgroundColor = colorResource(id = R.color.text_size_background_color),
            elevation = 10.dp
        ) {
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 0.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Small A at the low end, right aligned against the slider; the 1:10:1 row weights
                // give the slider ten times the width of each label.
                Text(
                    text = "A",
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = R.color.text_size_text_color),
                    fontSize = dpToSp(18.dp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Right
                )
                Box(
                    modifier = Modifier.weight(10f),
                    contentAlignment = Alignment.Center
                ) {
                    // Drawn first so that it sits beneath the Slider. Index 6 is the seventh of 13
                    // lines, at slider position 0.5, which is where textZoomToSlider puts zoom
                    // 100.
                    VerticalLines(count = numberOfSteps, selectedIndex = 6)
                    // Tick colours are transparent, so the only visible stops are the
                    // VerticalLines marks. onValueChange updates local state only; the callback
                    // hears once, with the final position, when the gesture ends.
                    Slider(
                        value = sliderPositionState,
                        onValueChange = {
                            sliderPositionState = it
                        },
                        valueRange = 0f..1f,
                        steps = numberOfSteps,
                        onValueChangeFinished = {
                            callback?.selectTextSizeChanged(sliderPositionState)
                        },
                        colors = SliderDefaults.colors(
                            thumbColor = colorResource(id = R.color.green_600),
                            activeTrackColor = colorResource(id = R.color.text_size_text_color),
                            inactiveTrackColor = colorResource(id = R.color.text_size_text_color),
                            activeTickColor = androidx.compose.ui.graphics.Color.Transparent,
                            inactiveTickColor = androidx.compose.ui.graphics.Color.Transparent
                        )
                    )
                }
                // Large A at the high end of the slider.
                Text(
                    text = "A",
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = R.color.text_size_text_color),
                    fontSize = dpToSp(28.dp),
                    fontWeight = FontWeight.Bold
                )
            }

        }
        // button
        val buttonDiameter = 40.dp
        // The card's 50.dp top padding leaves a strip above it, and this 40.dp button sits centred
        // in that strip; pressing it reports hideClicked.
        FloatingActionButton(
            onClick = { callback?.hideClicked() },
            modifier = Modifier
                .size(buttonDiameter)
                .align(Alignment.TopCenter),
            backgroundColor = colorResource(id = R.color.green_600)
        ) {

        }
    }
}
