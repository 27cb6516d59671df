/*
 * Makes a composable glide to a new position in its parent: each placement records the position,
 * and the drawn offset is the animated position minus the recorded one, shrinking to zero.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round

internal fun Modifier.animateTransition(): Modifier = composed {
    val visible = remember { mutableStateOf(true) }
    val target = remember { mutableStateOf<IntOffset?>(null) }
    val value = target.value
    // Null until the first placement, so the animation begins at the first recorded position
    // instead of sliding in from the origin.
    val animatedValue: State<IntOffset>? = value?.let { animateIntOffsetAsState(value, label = "offset") }

    this
        .onPlaced {
            val previous = target.value
            target.value = it.positionInParent().round()
            // Once any real move is seen, visible stays false, so every later move also animates.
            if (previous != null && previous != target.value && visible.value) {
                visible.value = false
            }
        }
        .offset {
            val current = target.value
            if (!visible.value && animatedValue != null && current != null) {
                animatedValue.value - current
            } else {
                IntOffset.Zero
            }
        }
}
