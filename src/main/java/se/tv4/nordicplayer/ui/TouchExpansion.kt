/*
 * Draws a larger, invisible click area around a target composable. Modifier.touchExpandParent
 * records the parent's layout coordinates and Modifier.touchExpand records the target's, both into
 * the same TouchExpander. PlaceTouchExpander reads both values and places a Spacer over the
 * target, grown by the padding on each side. Because the coordinates are Compose state, writing
 * them recomposes PlaceTouchExpander. Nothing is drawn until both modifiers have been laid out.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

@Composable
fun rememberTouchExpander(): TouchExpander {
    // Remembering the instance keeps the coordinates written by the modifiers across
    // recompositions.
    return remember { TouchExpander() }
}

@Composable
fun PlaceTouchExpander(touchExpander: TouchExpander, onClick: () -> Unit, padding: Dp = 16.dp) {
    val focusedCoordinates = touchExpander.layoutCoordinates.value
    val parentCoordinates = touchExpander.touchExpanderParentCoordinates.value
    if (focusedCoordinates != null && parentCoordinates != null) {
        // Worked case: a target at (100, 50) px and a parent at (20, 10) px give an offset of (80,
        // 40) px. At density 2 this is 40 dp by 20 dp, so the padding is start 24 dp and top 4 dp.
        val offset = focusedCoordinates.positionInWindow() - parentCoordinates.positionInWindow()
        val density = LocalDensity.current
        Spacer(
                modifier = Modifier
                        .padding(
                                start = (with(density) { offset.x.toDp() } - padding).coerceAtLeast(0.dp),
                                top = (with(density) { offset.y.toDp() } - padding).coerceAtLeast(0.dp),
                        )
                        .clickable(
                                interactionSource = touchExpander.interactionSource,
                                indication = null,
                                onClick = onClick
                        )
                        .size(
                                width = with(density) { focusedCoordinates.size.width.toDp() } + padding + padding,
                                height = with(density) { focusedCoordinates.size.height.toDp() } + padding + padding,
                        )
        )
    }
}

@Composable
fun Modifier.touchExpand(expander: TouchExpander?): Modifier {
    // A null expander leaves the modifier unchanged.
    val touchExpander = expander ?: return this

    // Keyed on the expander, so the same callback is kept until the expander changes. It runs
    // whenever the target is positioned, not only when focus changes.
    val onFocusChanged = remember(touchExpander) {
        { coordinates: LayoutCoordinates ->
            touchExpander.layoutCoordinates.value = coordinates
        }
    }
    return onGloballyPositioned(onFocusChanged)
}

@Composable
fun Modifier.touchExpandParent(touchExpander: TouchExpander): Modifier {
    val onPositioned = remember(touchExpander) {
        { coordinates: LayoutCoordinates ->
            touchExpander.touchExpanderParentCoordinates.value = coordinates
        }
    }
    return onGloballyPositioned(onPositioned)
}
