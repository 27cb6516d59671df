/*
 * Controls overlay for a video player. ShowOverlayWithTouch fades its content in and out over a
 * vertical gradient and toggles visibility when the user taps without swiping. It also reports
 * pinch zoom direction and resets an inactivity timer on touch and key input while the controls
 * show. AutoHide supplies the matching timeout: a change to key restarts its delay, after which
 * onHide runs. controlsDefaultAutoHide lengthens that delay when TalkBack is on, and the two
 * suspend helpers run inside pointerInput blocks.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.util.whenTrue
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Zoom factors between these two bounds are ignored, so small pinch jitter fires nothing; for
 * example, 1.02 is dropped and 1.08 reports zoom in.
 */
private const val ZOOM_OUT_SLOP = 0.95
private const val ZOOM_IN_SLOP = 1.05
private const val DEFAULT_AUTO_HIDE_CONTROLS_AFTER_MS = 5000L
private const val TALKBACK_AUTO_HIDE_CONTROLS_AFTER_MS = 15_000L

@Composable
fun AutoHide(
  autoHideAfterMs: Long? = controlsDefaultAutoHide(),
  key: Long,
  onHide: () -> Unit
) {
  // A null delay turns auto-hide off entirely.
  if (autoHideAfterMs != null) {
    // Changing key or the delay cancels the running wait and starts a full new one, and leaving
    // composition cancels it too, so onHide does not fire afterwards.
    LaunchedEffect(key, autoHideAfterMs) {
      delay(autoHideAfterMs)
      onHide()
    }
  }
}

@Composable
fun controlsDefaultAutoHide(): Long {
  val talkBackEnabled by rememberTalkBackEnabled()
  // Under TalkBack the controls stay up for 15 s instead of 5 s.
  return if (talkBackEnabled) {
    TALKBACK_AUTO_HIDE_CONTROLS_AFTER_MS
  } else {
    DEFAULT_AUTO_HIDE_CONTROLS_AFTER_MS
  }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ShowOverlayWithTouch(
  controlsVisible: Boolean,
  enabled: Boolean,
  setControlsVisible: ((Boolean) -> Unit)? = null,
  onGesture: ((Boolean) -> Unit)? = null,
  onControlsVisibilityChanged: ((visible: Boolean) -> Unit)? = null,
  showBackground: Boolean,
  resetLastInteractionTime: () -> Unit,
  modifier: Modifier = Modifier,
  gradient: Array<Pair<Float, Color>> = arrayOf(
    0f to colorResource(R.color.overlay_gradient_start_color),
    0.7f to colorResource(R.color.overlay_gradient_end_color),
    1f to colorResource(R.color.overlay_gradient_start_color)
  ),
  content: @Composable (BoxScope.() -> Unit)
) {
  val isPortrait = isPortrait()
  // Without a setter there is nothing to toggle, so content is shown plainly, with no fade,
  // gradient, gestures or timer reset.
  if (setControlsVisible == null) {
    Box(
      modifier = modifier.fillMaxSize(),
      contentAlignment = Alignment.TopStart
    ) { content() }
    return
  }
  // This one modifier is attached in two places: on the outer box while controls show, and on a
  // top box while they are hidden. Either way a tap can reach it.
  val touchModifier = Modifier
    .pointerInput(setControlsVisible) {
      onTapIgnoringSwipes { setControlsVisible.invoke(!controlsVisible) }
    }
    .whenTrue(onGesture != null) {
      // Keyed on orientation so the zoom detector restarts after rotation.
      pointerInput(isPortrait) {
        detectZoomGesture { zoomIn -> onGesture?.invoke(zoomIn) }
      }
    }

  Box(
    modifier = modifier
      .fillMaxSize()
      .whenTrue(controlsVisible && enabled) {
        // motionEventSpy only observes raw events and does not consume them, so touches handled by
        // children still reset the timer.
        motionEventSpy {
          Timber.d("Gesture timer reset")
          resetLastInteractionTime()
        }
          .onPreviewKeyEvent {
            // Key presses count as interaction; the event is not consumed
            if (controlsVisible) resetLastInteractionTime()
            false
          }
          .whenTrue(showBackground) { then(touchModifier) }
      },
    contentAlignment = Alignment.TopStart,
  ) {
    // A 200 ms linear fade; finishedListener reports the visibility once the fade ends, not when
    // it starts.
    val alpha: State<Float> = animateFloatAsState(
      targetValue = if (controlsVisible) 1f else 0f,
      animationSpec = tween(
        durationMillis = 200,
        delayMillis = 0,
        easing = LinearEasing
      ), label = "controls animation",
      finishedListener = { onControlsVisibilityChanged?.invoke(controlsVisible) })

    Box(
      modifier = Modifier
        .fillMaxSize()
        .alpha(alpha.value)
        .background(Brush.verticalGradient(*gradient), RectangleShape)
    ) {
      content()
    }

    // While hidden, the outer box has no touch handling, so this full-size box drawn above the
    // content catches the tap that brings the controls back.
    if (!controlsVisible && enabled && showBackground) {
      Box(modifier = Modifier.fillMaxSize().then(touchModifier))
    }
  }
}

suspend fun PointerInputScope.detectZoomGesture(
  onZoomGesture: (Boolean) -> Unit
) {
  // Zoom is the change since the previous event, so one pinch can invoke the callback many times.
  detectTransformGestures(false) { _, _, zoom, _ ->
    if (zoom > ZOOM_IN_SLOP) {
      onZoomGesture.invoke(true)
    } else if (zoom < ZOOM_OUT_SLOP) {
      onZoomGesture.invoke(false)
    }
  }
}

suspend fun PointerInputScope.onTapIgnoringSwipes(onTap: () -> Unit) {
  awaitEachGesture {
    val down = awaitFirstDown()
    // A cancelled or consumed gesture yields null and produces no tap.
    waitForUpOrCancellation()?.let { up ->
      // Ignore swipes
      val maxDragDistance = 10.dp.toPx()
      val dragDistance = (up.position - down.position).getDistance()
      val isSwipe = dragDistance >= maxDragDistance
      if (!isSwipe) {
        onTap()
      }
    }
  }
}

@Preview
@Composable
fun PreviewShowOverlayWithTouch() {
  // A white backdrop so the gradient is visible in the preview.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.White, RectangleShape)
  )
  ShowOverlayWithTouch(
    controlsVisible = true,
    enabled = true,
    setControlsVisible = {},
    onGesture = {},
    showBackground = true,
    resetLastInteractionTime = {}
  ) {
  }
}
