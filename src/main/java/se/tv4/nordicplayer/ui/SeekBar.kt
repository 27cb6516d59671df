/*
 * Draws a horizontal playback seek bar in Compose and turns key presses, taps and drags on it into
 * scrubs and seeks. The bar has a thin track split into played and unplayed parts, ad break
 * markers and a white thumb. The Player overload reads position, duration and ad breaks from the
 * player's flows and wraps seeking, play/pause and scrub reporting in callbacks, then hands them
 * to the state-based overload. That overload attaches key, click and drag handling only when
 * seeking is allowed, and sends both key and drag scrubs through one doScrubbing. doScrubbing
 * stores the scrub for drawing and reports it outward with a function that maps a time to root
 * coordinates.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.milliseconds
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.ads.AdBreakMarker
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.util.Scrubbing
import se.tv4.nordicplayer.util.ScrubbingDirection
import se.tv4.nordicplayer.util.whenTrue
import se.tv4.nordicplayer.video.ContentTime
import se.tv4.nordicplayer.video.ms
import timber.log.Timber

/**
 * Used by both SeekBar overloads when the caller passes no theme.
 */
val defaultSeekBarTheme = SeekBarTheme()
/**
 * Thickness of the drawn track; the thumb and the bar's height come from theme.scrubberSize
 * instead.
 */
private val progressHeight = 3.dp
/**
 * Drawn width of an ad break that has no duration; SeekBarBody converts it to milliseconds for the
 * current bar width.
 */
private val defaultAdMarkerWidth = 4.dp

@Composable
public fun SeekBar(
    enabled: Boolean,
    player: Player,
    onScrubbing: (OngoingScrub?) -> Unit,
    onKeyScrubDisabled: () -> Unit,
    modifier: Modifier = Modifier,
    theme: SeekBarTheme = defaultSeekBarTheme,
    scrubbing: Scrubbing,
) {
    val upcomingAdBreaks = player.upcomingAdBreaks.collectAsStateWithLifecycle().value
    val durationMs = player.contentDuration.collectAsStateWithLifecycle().value?.ms
    // Stays null until the player reports a position; the state-based overload then draws an
    // empty, unplayed track.
    val position = player.playbackPosition.collectAsStateWithLifecycle().value?.ms
    val canSeek = player.shouldShowSeekControls()
    // Rebuilt when onScrubbing, enabled or player changes. Starting a scrub hides any pause ad.
    // For an enabled LocalPlayer that is playing, a scrub start freezes the player and a scrub end
    // unfreezes it.
    val doScrubbing = remember(onScrubbing, enabled, player) {
        { scrubbing: OngoingScrub? ->
            onScrubbing(scrubbing)

            if (scrubbing != null) {
                player.pauseAd.value?.onHide?.invoke()
            }

            // isPaused is read when the callback runs, not when it is remembered, so a paused
            // player is neither frozen nor unfrozen.
            if (enabled && !player.isPaused.value && player is LocalPlayer) {
                if (scrubbing == null) {
                    player.unfreeze()
                } else {
                    player.freeze()
                }
            }
        }
    }
    // canSeek is captured when the lambda is built, so it is part of the key; when seeking is not
    // allowed the lambda drops every seek.
    val doSeek = remember(canSeek, player) {
        { ms: Long, scrubDurMs: Long? ->
            if (canSeek) {
                player.seek(ms.milliseconds, scrubDurMs)
            }
        }
    }
    // A tap on the bar toggles between play and pause according to the player's current paused
    // state.
    val onClick: () -> Unit = remember(player) {
        {
            if (player.isPaused.value) player.play() else player.pause()
        }
    }

    // When seeking is not allowed the duration is passed as the position, so the whole track draws
    // as played; for example, a duration of 70 gives a played part from 0 to 70.
    SeekBar(
        enabled = enabled,
        playbackPositionMs = if(canSeek) position else durationMs,
        durationMs = durationMs,
        upcomingAdBreaks = upcomingAdBreaks,
        modifier = modifier,
        canSeek = canSeek,
        doSeek = doSeek,
        onScrubbing = doScrubbing,
        onKeyScrubDisabled = onKeyScrubDisabled,
        onClick = onClick,
        theme = theme,
        scrubbing = scrubbing,
    )
}

/**
 * canSeek has three states: true seeks, false sends any seek attempt to onKeyScrubDisabled, and
 * null ignores it. Key, click and drag handling are only attached when it is true.
 */
@Composable
public fun SeekBar(
    enabled: Boolean,
    playbackPositionMs: Long?,
    durationMs: Long?,
    upcomingAdBreaks: List<AdBreakMarker>,
    modifier: Modifier = Modifier,
    canSeek: Boolean? = true,
    doSeek: (Long, Long?) -> Unit,
    onScrubbing: (OngoingScrub?) -> Unit,
    onKeyScrubDisabled: () -> Unit,
    onClick: () -> Unit,
    theme: SeekBarTheme = defaultSeekBarTheme,
    scrubbing: Scrubbing,
) {
    val colorUnplayed = colorResource(R.color.timeline_unplayed)
    val colorPlayed = theme.playedPartColor ?: colorResource(R.color.timeline_played)
    val colorAd = colorResource(R.color.timeline_ad)
    val barSize = theme.scrubberSize

    // Measured width in pixels, 0 until the first layout; drag mapping and getScrubPositionInRoot
    // both read it.
    val viewWidth = remember { mutableIntStateOf(0) }

    // Same three-way canSeek split as handleKeyScrub, so drag seeks and key seeks follow one rule.
    val doSeekAndResetSpeed = remember(canSeek, doSeek, onKeyScrubDisabled) {
        { ms: Long, scrubDurMs: Long? ->
            when (canSeek) {
                false -> onKeyScrubDisabled()
                true -> doSeek(ms, scrubDurMs)
                null -> {}
            }
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    // Collecting the focus state makes this composable recompose whenever focus changes, which
    // keeps canFocus current.
    val forceRecompose = interactionSource.collectIsFocusedAsState().value
    // The thumb is always drawn when the bar is not enabled; when it is enabled, it is drawn only
    // while the bar has focus.
    val canFocus = !enabled || forceRecompose

    val density = LocalDensity.current
    // Null until the first placement, and getScrubPositionInRoot returns null until then.
    val positionInRoot = remember { mutableStateOf<Offset?>(null) }
    val ongoingScrub = remember { mutableStateOf<InternalOngoingScrub?>(null) }

    // Position of the given time on the bar, in root coordinates
    fun getScrubPositionInRoot(timeMs: Long): Offset? {
        // Worked example at density 1 with a 400 px width and a 12 dp bar: time 35 of 70 maps to 6
        // + 0.5 × 388 = 200 px from the bar's left edge.
        if (durationMs == null) return null
        val x = density.timeToPosition(timeMs, durationMs, viewWidth.intValue, barSize)
        return positionInRoot.value?.let { it + Offset(x, 0f) }
    }

    // Keeps the scrub locally so the thumb follows it, then reports a public OngoingScrub. Callers
    // get the position mapper rather than a fixed offset, so they can place things at any time on
    // the bar.
    fun doScrubbing(scrub: InternalOngoingScrub?) {
        ongoingScrub.value = scrub
        onScrubbing(
            if (scrub != null) {
                OngoingScrub(scrub.positionMs, scrub.smoothPositionMs, ::getScrubPositionInRoot)
            } else {
                null
            }
        )
    }

    // Drop any ongoing scrub while seeking is not allowed
    if (canSeek == false) {
        // The null key runs this once each time the canSeek == false branch enters composition. It
        // ends any key scrub and clears the scrub shown on the bar.
        LaunchedEffect(null) {
            scrubbing.cancelScrub()
            doScrubbing(null)
        }
    }

    // Read during composition, so a change to the scrub redraws the body.
    val scrub = ongoingScrub.value

    // Size and root position are tracked even when seeking is off, so the position mapper stays
    // usable.
    val clickableAndDraggable = modifier
        .height(barSize)
        .onSizeChanged { viewWidth.intValue = it.width }
        .onGloballyPositioned { coordinates ->
            positionInRoot.value = coordinates.positionInRoot()
        }
        .whenTrue(canSeek == true) {
            // The key, click and drag handlers share interactionSource with focusable, so the
            // focus state collected above reflects this bar.
            focusable(interactionSource = interactionSource)
                .handleKeyScrub(
                    scrubbing = scrubbing,
                    positionMs = playbackPositionMs,
                    durationMs = durationMs,
                    canSeek = canSeek,
                    onScrubbing = ::doScrubbing,
                    doSeek = doSeekAndResetSpeed,
                    onKeyScrubDisabled = onKeyScrubDisabled,
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .handleDragging(
                    durationMs = durationMs,
                    viewWidth = viewWidth.intValue,
                    doScrubbing = ::doScrubbing,
                    doSeek = {
                        doSeekAndResetSpeed(it, null)
                    },
                )
        }

    SeekBarBody(
        playbackPositionMs,
        scrub,
        durationMs,
        barSize,
        colorUnplayed,
        colorPlayed,
        colorAd,
        upcomingAdBreaks,
        canFocus,
        clickableAndDraggable,
    )
}

@Composable
private fun SeekBarBody(
    playbackPositionMs: Long?,
    scrub: InternalOngoingScrub?,
    durationMs: Long?,
    barSize: Dp,
    colorUnplayed: Color,
    colorPlayed: Color,
    colorAd: Color,
    upcomingAdBreaks: List<AdBreakMarker>,
    canFocus: Boolean,
    modifier: Modifier = Modifier,
) {
    // The thumb follows the smooth scrub position when one exists. The played and unplayed split
    // keeps showing the actual playback position.
    return androidx.compose.foundation.Canvas(
        modifier = modifier,
        onDraw = {
            val position = scrub?.smoothPositionMs?.value ?: playbackPositionMs
            if (playbackPositionMs == null || position == null || durationMs == null) {
                // With no position or duration, a span of 1 out of 1 fills the whole track with
                // the unplayed colour.
                drawBar(0, 1, 1, colorUnplayed, barSize)
                return@Canvas
            }

            val defaultAdMarkerWidthMs = ((defaultAdMarkerWidth.toPx() / size.width) * durationMs).roundToLong()

            drawBar(0, playbackPositionMs, durationMs, colorPlayed, barSize)
            drawBar(playbackPositionMs, durationMs - playbackPositionMs, durationMs, colorUnplayed, barSize)
            upcomingAdBreaks.forEach {
                // An ad break with no duration gets the default marker width. For example, 4 dp at
                // density 2 is 8 px, which on an 800 px bar over 70000 ms becomes 700 ms.
                drawBar(it.startTime.ms, it.duration?.ms ?: defaultAdMarkerWidthMs, durationMs, colorAd, barSize)
            }
            if (canFocus) {
                // drawCircle's default radius is half the smaller side of the canvas, which here
                // is half the bar height. That matches the half-bar inset in timeToPosition, so
                // the thumb never leaves the canvas.
                drawCircle(
                    color = Color.White,
                    center = Offset(timeToPosition(position, durationMs, barSize), center.y),
                )
            }
        },
    )
}

/**
 * Clamps the time to 0..duration and maps it across the width minus one bar size, offset by half a
 * bar. With a 400 px width and a 12 px bar, time 0 gives 6 and time 70 of 70 gives 394.
 */
fun DrawScope.timeToPosition(
    timeMs: Long,
    durationMs: Long,
    barSize: Dp,
): Float =
    barSize.toPx() / 2 + timeMs.coerceIn(0L, durationMs).toFloat() / durationMs * (size.width - barSize.toPx())

/**
 * The same mapping on the measured width outside drawing; it must match the DrawScope version so
 * that reported root positions line up with the drawn thumb.
 */
fun Density.timeToPosition(
    timeMs: Long,
    durationMs: Long,
    widthPx: Int,
    barSize: Dp,
): Float =
    barSize.toPx() / 2 + timeMs.coerceIn(0L, durationMs).toFloat() / durationMs * (widthPx - barSize.toPx())

/**
 * Both ends pass through the clamp in timeToPosition, so a span that runs past the duration is cut
 * at the end of the bar. The rect is centred vertically with height progressHeight.
 */
fun DrawScope.drawBar(
    timeMs: Long,
    barDurationMs: Long,
    totalDurationMs: Long,
    color: Color,
    barSize: Dp,
) {
    // Named top and bottom, but these are the left and right x coordinates of the span.
    val top = timeToPosition(timeMs, totalDurationMs, barSize)
    val bottom = timeToPosition(timeMs + barDurationMs, totalDurationMs, barSize)
    drawRect(
        color = color,
        topLeft = Offset(top, (size.height - progressHeight.toPx()) / 2),
        size = Size(bottom - top, progressHeight.toPx()),
    )
}

/**
 * Disabled, so canFocus is true and the thumb always shows; the null ad durations use the default
 * marker width.
 */
@Composable
fun PreviewSeekBar() {
    SeekBar(
        enabled = false,
        playbackPositionMs = 34L,
        durationMs = 70L,
        upcomingAdBreaks = listOf(
            AdBreakMarker(ContentTime(0.milliseconds), null),
            AdBreakMarker(ContentTime(20.milliseconds), null),
            AdBreakMarker(ContentTime(40.milliseconds), null),
        ),
        modifier = Modifier.fillMaxWidth(),
        doSeek = { _, _ -> },
        onScrubbing = {},
        onKeyScrubDisabled = { },
        onClick = {},
        scrubbing = Scrubbing(Scrubbing.LONG_VIDEO_PHASES),
    )
}

/**
 * Enabled, so the thumb shows only while the bar has focus.
 */
@Composable
fun PreviewTvSeekBar() {
    SeekBar(
        enabled = true,
        playbackPositionMs = 34L,
        durationMs = 70L,
        upcomingAdBreaks = listOf(
            AdBreakMarker(ContentTime(0.milliseconds), null),
            AdBreakMarker(ContentTime(20.milliseconds), null),
            AdBreakMarker(ContentTime(40.milliseconds), null),
        ),
        modifier = Modifier.fillMaxWidth(),
        doSeek = { _, _ -> },
        onScrubbing = {},
        onKeyScrubDisabled = {},
        onClick = {},
        scrubbing = Scrubbing(Scrubbing.LONG_VIDEO_PHASES),
    )
}

/**
 * A key down on left/rewind or right/fast-forward starts a scrub in that direction. A release of
 * any of these four keys seeks to the scrubbed position and ends the scrub. Each handled event is
 * consumed.
 */
@Composable
private fun Modifier.handleKeyScrub(
    scrubbing: Scrubbing,
    positionMs: Long?,
    durationMs: Long?,
    canSeek: Boolean?,
    onScrubbing: (InternalOngoingScrub?) -> Unit,
    doSeek: (Long, Long?) -> Unit,
    onKeyScrubDisabled: () -> Unit,
): Modifier {
    val ongoingScrub = remember { mutableStateOf<InternalOngoingScrub?>(null) }
    // Null while no scrub direction is active; it also keys both effects below.
    val scrubbingDirection = scrubbing.scrubbingDirection.collectAsStateWithLifecycle().value
    val scrubPosition = remember { mutableStateOf<Long?>(null) }
    val smoothScrubPosition = remember { mutableStateOf<Long?>(null) }

    fun doScrubbing(scrub: InternalOngoingScrub?) {
        onScrubbing(scrub)
        ongoingScrub.value = scrub
    }

    fun onKeyScrub(direction: ScrubbingDirection) {
        when (canSeek) {
            false -> onKeyScrubDisabled()
            true -> {
                // A repeated key down in the direction already active is ignored, so holding a key
                // does not restart the scrub. Switching direction restarts the scrub from the
                // playback position.
                if (positionMs != null && durationMs != null && scrubbingDirection != direction) {
                    scrubbing.startScrub(direction, positionMs, durationMs)

                    scrubPosition.value = positionMs
                    smoothScrubPosition.value = positionMs

                    // The same two state holders are passed every time, so later writes by the
                    // effects reach whoever holds the scrub.
                    doScrubbing(InternalOngoingScrub(scrubPosition, smoothScrubPosition))
                }
            }
            null -> {}
        }
    }

    // Update the smooth scrub position once per frame while scrubbing
    LaunchedEffect(ongoingScrub.value, scrubbingDirection) {
        // The effect restarts whenever the scrub or the direction changes, cancelling the previous
        // loop; when no scrub is running it only clears the smooth position.
        if (ongoingScrub.value == null) {
            smoothScrubPosition.value = null
            return@LaunchedEffect
        }
        while (isActive) {
            // Suspends until the next frame, so the smooth position updates once per frame while
            // the scrub lasts.
            awaitFrame()
            scrubbing.updateCurrentScrubTime()
            smoothScrubPosition.value = scrubbing.getCurrentScrubPositionMs()
        }
    }

    // Poll the scrub position while a scrub direction is active
    LaunchedEffect(scrubbingDirection) {
        // A coarser position than the smooth one, updated every 100 ms while a direction is
        // active; the loop stops when the direction changes and the effect restarts.
        if (scrubbingDirection != null && durationMs != null) {
            while (isActive) {
                scrubbing.updateCurrentScrubTime()
                scrubPosition.value = scrubbing.getCurrentScrubPositionMs()
                delay(100)
            }
        }
    }

    return onKeyEvent { event ->
        when (event.type) {
            KeyEventType.KeyDown -> when (event.key) {
                Key.DirectionLeft, Key.MediaRewind -> {
                    onKeyScrub(ScrubbingDirection.REWIND)
                    true
                }
                Key.DirectionRight, Key.MediaFastForward -> {
                    onKeyScrub(ScrubbingDirection.FAST_FORWARD)
                    true
                }
                else -> false
            }
            else -> when (event.key) {
                // Any non-key-down event for these keys ends the scrub.
                Key.DirectionLeft, Key.MediaRewind, Key.DirectionRight, Key.MediaFastForward -> {
                    // Key released: seek to the scrubbed position and end the scrub
                    val scrubPosition = scrubbing.getCurrentScrubPositionMs()
                    // Both values are read before cancelScrub is called.
                    val isSingleStepScrub = scrubbing.isSingleStepScrub()
                    scrubbing.cancelScrub()
                    // A single-step scrub seeks with a scrub duration of 500 ms and other scrubs
                    // with none. When there is no scrub position, no seek happens but the scrub is
                    // still cleared.
                    if (scrubPosition != null) doSeek(scrubPosition, if(isSingleStepScrub) 500 else null)
                    doScrubbing(null)
                    true
                }
                else -> false
            }
        }
    }
}

@Composable
private fun Modifier.handleDragging(
    durationMs: Long?,
    viewWidth: Int,
    doScrubbing: (InternalOngoingScrub?) -> Unit,
    doSeek: (Long) -> Unit,
): Modifier {
    // Null outside a drag, so the draggable state ignores stray deltas.
    val dragX: MutableState<Float?> = remember { mutableStateOf(null) }
    val dragPositionMs: MutableState<Long?> = remember { mutableStateOf(null) }
    val smoothScrubPositionMs: MutableState<Long?> = remember { mutableStateOf(null) }

    // Maps x over the full width without the thumb inset used for drawing; for example, x 200 on a
    // 400 px bar with duration 70000 gives 35000. Before layout (width 0) or without a duration it
    // returns null.
    fun getDragPositionFromDragX(x: Float): Long? =
        if (viewWidth != 0 && durationMs != null) {
            val width = viewWidth.toFloat()
            (x.coerceIn(0f, width) / width * durationMs).roundToLong()
        } else {
            null
        }

    // Deltas add onto the unclamped x, and clamping happens only in the conversion. A drag past an
    // edge therefore has to travel back by the overshoot before the position moves again.
    val dragState = androidx.compose.foundation.gestures.rememberDraggableState { change ->
        val x = dragX.value
        if (x != null) {
            val newX = x + change
            dragX.value = newX
            dragPositionMs.value = getDragPositionFromDragX(newX)
            smoothScrubPositionMs.value = dragPositionMs.value
        }
    }

    // A drag starts right away and reports one holder as both the position and the smooth
    // position, so the two stay equal. When it stops, it seeks to the last drag position if there
    // is one, with no scrub duration, and then clears the scrub.
    return draggable(
        state = dragState,
        orientation = androidx.compose.foundation.gestures.Orientation.Horizontal,
        startDragImmediately = true,
        onDragStarted = { start ->
            dragX.value = start.x
            dragPositionMs.value = getDragPositionFromDragX(start.x)
            smoothScrubPositionMs.value = dragPositionMs.value
            doScrubbing(InternalOngoingScrub(smoothScrubPositionMs, smoothScrubPositionMs))
            Timber.d("Drag start: ${dragX.value}")
        },
        onDragStopped = {
            Timber.d("Drag end")
            dragPositionMs.value?.let { doSeek(it) }
            doScrubbing(null)
        }
    )
}
