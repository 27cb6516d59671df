/*
 * Shows a stream restriction message that fades in, stays for a set time, fades out and then
 * reports that it has gone. A transition state is created for each new message. It starts hidden
 * with a target of visible, so AnimatedVisibility runs the fade in. A timer keyed on the message
 * later sets the target to hidden, which starts the fade out. Once the state is hidden and idle,
 * onDisappeared runs once for that message. A null message draws nothing, and the second overload
 * only styles the text.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Default timings; the display time counts from when the message is first composed, so it includes
 * the fade in.
 */
const val STREAM_RESTRICTION_DISPLAY_TIME_MS = 5_000L
const val STREAM_RESTRICTION_FADE_IN_TIME_MS = 500
const val STREAM_RESTRICTION_FADE_OUT_TIME_MS = 500

/**
 * Shows a stream restriction message that automatically disappears after [displayTimeMs].
 *
 * @param restrictionMessage The message. If `null`, the message won't be visible.
 * @param onDisappeared Called when the message has disappeared.
 * @param displayTimeMs The amount of time the message should be visible for before disappearing
 * @param fadeInTimeMs The duration of the message fade in animation
 * @param fadeOutTimeMs The duration of the message fade out animation
 */
@Composable
fun StreamRestrictionMessage(
    restrictionMessage: String?,
    modifier: Modifier = Modifier,
    onDisappeared: () -> Unit = {},
    displayTimeMs: Long = STREAM_RESTRICTION_DISPLAY_TIME_MS,
    fadeInTimeMs: Int = STREAM_RESTRICTION_FADE_IN_TIME_MS,
    fadeOutTimeMs: Int = STREAM_RESTRICTION_FADE_OUT_TIME_MS,
) {
    // Keyed on the message, so changing from "A" to "B" builds a fresh state and restarts the
    // cycle, while a recomposition with the same string keeps the current state.
    val mutableTransitionState =
        remember(restrictionMessage) {
            MutableTransitionState(false).apply { targetState = restrictionMessage != null }
        }

    // Returning here means no timer, callback or animation is started for a null message.
    if (restrictionMessage == null) {
        return
    }

    // With the defaults, the fade in ends at 500 ms and the target turns hidden at 5000 ms, so the
    // fade out finishes at about 5500 ms; the delay is cancelled if the message changes or leaves
    // composition.
    LaunchedEffect(restrictionMessage) {
        delay(displayTimeMs)
        mutableTransitionState.targetState = false
    }

    // isIdle becomes true only when the current state has reached the target, so this holds only
    // after the fade out has finished, not at the start when the target is visible.
    if (!mutableTransitionState.targetState && mutableTransitionState.isIdle) {
        // Keying the effect on the message makes onDisappeared fire once per message, even if
        // later recompositions reach this branch again.
        LaunchedEffect(restrictionMessage) { onDisappeared() }
    }

    AnimatedVisibility(
        visibleState = mutableTransitionState,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(fadeInTimeMs)),
        exit = fadeOut(animationSpec = tween(fadeOutTimeMs)),
    ) {
        // After the null return, restrictionMessage is smart-cast to String, so this resolves to
        // the more specific non-null overload rather than recursing.
        StreamRestrictionMessage(restrictionMessage)
    }
}

@Composable
fun StreamRestrictionMessage(message: String, modifier: Modifier = Modifier) {
    // Two translucent backgrounds are stacked, white at 30% under black at 20%, between an outer
    // 16 dp margin and the inner 24 by 16 dp padding.
    Text(
        text = message,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelMedium,
        modifier =
            modifier
                .padding(16.dp)
                .background(color = Color.White.copy(alpha = 0.3f), shape = RoundedCornerShape(8.dp))
                .background(color = Color.Black.copy(alpha = 0.2f), shape = RoundedCornerShape(8.dp))
                .padding(horizontal = 24.dp, vertical = 16.dp),
    )
}

@Preview
@Composable
fun PreviewShowStreamRestrictionMessage() {
    // Calls the String overload directly, so the preview shows the message without any fade or
    // timer.
    MaterialTheme(typography = playerTypography(fontFamily = FontFamily.SansSerif)) {
        StreamRestrictionMessage("Stream restriction message")
    }
}
