/*
 * Composables that draw the player UI in fixed layouts driven by a test player. The portrait
 * variant paints a black full-screen backdrop and a blue strip 300dp from the top and 200dp tall.
 * It then renders PlayerControls in a dark theme, passing the strip's position and size in pixels
 * so the controls line up with it. The clip variant reuses that layout, and the landscape variant
 * shows the whole PlayerScreen.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun PreviewPlayerScreenPortrait(
    type: UiType? = UiType.DEFAULT,
) {
    // The Row and the controls both read these two values, so changing either one moves the strip
    // and the controls together.
    val portraitHeight = 200.dp
    val portraitOffset = 300.dp
    // The offset is converted to pixels; at density 2.0 it becomes y = 600f, with x = 0.
    val controlsContainerOffset = Offset(0f, with(LocalDensity.current) { portraitOffset.toPx() })
    // The width stays at 1; the height is 200dp rounded to whole pixels, e.g. 400 at density 2.0.
    val controlsContainerSize = IntSize(1, with(LocalDensity.current) { portraitHeight.toPx().roundToInt() })

    Spacer(modifier = Modifier.fillMaxSize().background(color = Color.Black, shape = RectangleShape))

    // Blue strip stands in for the portrait video area below the top offset
    Row(modifier = Modifier.fillMaxSize().padding(top = portraitOffset), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, content = {
        Spacer(modifier = Modifier.fillMaxWidth().height(portraitHeight).background(color = Color.Blue))
    })

    // Arguments are positional, so they must follow PlayerControls' parameter order; the five
    // empty lambdas make each callback do nothing.
    MaterialTheme(colorScheme = darkColorScheme(), typography = playerTypography(FontFamily.SansSerif), content = {
        PlayerControls(
            true,
            createUiTestPlayer(),
            type,
            controlsContainerOffset,
            controlsContainerSize,
            {},
            {},
            {},
            {},
            {},
            Overrides(),
            ControlsCaptureFocus(1, ControlsFocus.DEFAULT),
            null,
        )
    })
}

@Composable
fun PreviewPlayerScreenClip() {
    // Same layout as the portrait screen; only the UiType passed to the controls differs.
    PreviewPlayerScreenPortrait(
        type = UiType.CLIP,
    )
}

@Composable
fun PreviewPlayerScreenLandscape() {
    val player = createUiTestPlayer()

    // No manual offset or size here; PlayerScreen lays itself out, and going back does nothing.
    PlayerScreen(
        player,
        darkColorScheme(),
        onBack = {},
    )
}
