/*
 * Drives player-controls visibility and focus from remote-control key releases, focus changes and
 * visibility requests, keeping every piece of mutable UI state in Compose state holders that the
 * caller passes in. Each small get/set helper reads or writes exactly one holder, so the request
 * functions share state only through those holders. Visibility requests are gated in
 * onControlsVisibilityRequest by suppression and two block flags, and when focus capture is on, a
 * request either moves focus at once or stores a counted capture target. HandleCustomKeyEvents
 * collects a key-event flow inside a LaunchedEffect and maps each key release to showing or hiding
 * the controls, closing the player, a disabled-action message or a player key action.
 */
package se.tv4.nordicplayer.ui

import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.ui.tv.getDisabledKeyActionMessageId
import se.tv4.nordicplayer.ui.tv.handleKeyUp

private fun isPointerDown(state: MutableState<Boolean>): Boolean = state.value

private fun setPointerDown(state: MutableState<Boolean>, pointerDown: Boolean) {
    state.value = pointerDown
}

private fun setPointerPosition(state: MutableState<Offset>, position: Offset) {
    state.value = position
}

private fun getPointerPosition(state: MutableState<Offset>): Offset = state.value

private fun getContainerSize(state: MutableState<IntSize>): IntSize = state.value

private fun setContainerSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

private fun isControlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun isControlsSuppressed(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsSuppressed(state: MutableState<Boolean>, suppressed: Boolean) {
    state.value = suppressed
}

/**
 * Reads and writes longValue, so the timestamp is kept unboxed.
 */
private fun getLastInteractionTime(state: MutableLongState): Long = state.longValue

private fun setLastInteractionTime(state: MutableLongState, time: Long) {
    state.longValue = time
}

private fun setControlsShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

/**
 * Null means no pending capture target, and a later request then counts its index from 0.
 */
private fun getCaptureFocus(state: MutableState<ControlsCaptureFocus?>): ControlsCaptureFocus? = state.value

private fun setCaptureFocus(state: MutableState<ControlsCaptureFocus?>, focus: ControlsCaptureFocus?) {
    state.value = focus
}

private fun isScreenFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setScreenFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

// Shows or hides the controls unless they are suppressed or blocked; a forced request always applies.
private fun onControlsVisibilityRequest(
    blockedByFirst: Boolean,
    blockedBySecond: Boolean,
    onControlsVisibilityChanged: ((Boolean) -> Unit)?,
    captureFocusEnabled: Boolean,
    focusRequester: FocusRequester,
    suppressedState: MutableState<Boolean>,
    controlsVisibleState: MutableState<Boolean>,
    screenFocusedState: MutableState<Boolean>,
    captureFocusState: MutableState<ControlsCaptureFocus?>,
    visible: Boolean,
    force: Boolean,
    focus: ControlsFocus,
) {
    // && binds tighter than ||, so force skips suppression and both block flags at once: with
    // suppressed true, a request with force false is ignored, but one with force true still
    // applies.
    if (force || !isControlsSuppressed(suppressedState) && !blockedByFirst && !blockedBySecond) {
        setControlsVisible(controlsVisibleState, visible)
        onControlsVisibilityChanged?.invoke(visible)
        // Only a show request can move focus; a hide request leaves the focus state as it is.
        if (captureFocusEnabled && visible) {
            if (isScreenFocused(screenFocusedState) && focus == ControlsFocus.DEFAULT) {
                setCaptureFocus(captureFocusState, null)
                focusRequester.requestFocus()
            } else {
                // The index is one past the previous one, with null counted as 0, so two
                // FIRST-style requests in a row get indices 1 and 2 and still differ even though
                // their target is the same.
                setCaptureFocus(
                    captureFocusState,
                    ControlsCaptureFocus(
                        (getCaptureFocus(captureFocusState)?.index ?: 0) + 1,
                        focus,
                    ),
                )
            }
        }
    }
}

/**
 * Stores the wall-clock time before requesting visibility, and always passes the default focus
 * target.
 */
private fun onUserInteraction(
    updateControlsVisibility: (Boolean, Boolean, ControlsFocus) -> Unit,
    lastInteractionTimeState: MutableLongState,
    visible: Boolean,
    force: Boolean,
) {
    setLastInteractionTime(lastInteractionTimeState, System.currentTimeMillis())
    updateControlsVisibility(visible, force, ControlsFocus.DEFAULT)
}

/**
 * Marks the controls as shown whatever the visible argument is, then sends a non-forced request,
 * which suppression or the block flags can still reject.
 */
private fun onControlsShownRequest(
    updateControlsVisibility: (Boolean, Boolean) -> Unit,
    visible: Boolean,
    controlsShownState: MutableState<Boolean>,
) {
    setControlsShown(controlsShownState, true)
    updateControlsVisibility(visible, false)
}

private fun getMessageResId(state: MutableState<Int?>): Int? = state.value

/**
 * Skips the request when the controls are already visible, so no repeat callback fires and the
 * capture index is not bumped.
 */
private fun showControlsIfHidden(
    updateControlsVisibility: (Boolean, Boolean, ControlsFocus) -> Unit,
    controlsVisibleState: MutableState<Boolean>,
    controlsFocus: ControlsFocus,
) {
    if (!isControlsVisible(controlsVisibleState)) {
        updateControlsVisibility(true, false, controlsFocus)
    }
}

private fun hideControlsIfVisible(
    updateControlsVisibility: (Boolean, Boolean) -> Unit,
    controlsVisibleState: MutableState<Boolean>,
) {
    if (isControlsVisible(controlsVisibleState)) {
        updateControlsVisibility(false, false)
    }
}

private fun getDragOffset(state: MutableState<Offset>): Offset = state.value

private fun setDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

/**
 * Suppressing clears the visible flag directly instead of going through updateControlsVisibility.
 * Lifting suppression sends a non-forced hide request, so the controls stay hidden after
 * suppression ends.
 */
private fun onControlsSuppressedChanged(
    updateControlsVisibility: (Boolean, Boolean) -> Unit,
    suppressedState: MutableState<Boolean>,
    controlsVisibleState: MutableState<Boolean>,
    suppressed: Boolean,
) {
    setControlsSuppressed(suppressedState, suppressed)
    if (suppressed) {
        setControlsVisible(controlsVisibleState, false)
    } else {
        updateControlsVisibility(false, false)
    }
}

private fun onScreenFocusChanged(
    captureFocusEnabled: Boolean,
    focusRequester: FocusRequester,
    updateControlsVisibility: (Boolean, Boolean, ControlsFocus) -> Unit,
    screenFocusedState: MutableState<Boolean>,
    captureFocusState: MutableState<ControlsCaptureFocus?>,
    controlsVisibleState: MutableState<Boolean>,
    focused: Boolean,
) {
    // Acts only on a real change, so repeated events with the same focus value do not request
    // focus again.
    if (isScreenFocused(screenFocusedState) != focused) {
        setScreenFocused(screenFocusedState, focused)
        if (captureFocusEnabled) {
            if (focused) {
                setCaptureFocus(captureFocusState, null)
                focusRequester.requestFocus()
            } else if (isControlsVisible(controlsVisibleState)) {
                updateControlsVisibility(true, false, ControlsFocus.DEFAULT)
            }
        }
    }
}

/**
 * Turns key releases from customKeyEvents into control, close and player actions. The controls
 * state itself is changed only through the callbacks passed in.
 */
@Composable
internal fun HandleCustomKeyEvents(
    player: Player,
    controlsVisible: Boolean,
    customKeyEvents: Flow<CustomKeyEvent>,
    showControls: (ControlsFocus) -> Unit,
    resetLastInteractionTime: () -> Unit,
    closePlayer: (() -> Unit)?,
    hideControls: () -> Unit,
    onDisabledKeyActionMessage: (Int) -> Unit,
    showControlsOnlyWithUpPress: Boolean = false,
) {
    // controlsVisible is an effect key, so the effect restarts whenever it changes and the lambda
    // always sees the current value.
    LaunchedEffect(player, customKeyEvents, showControls, controlsVisible) {
        // Local to one run of the effect, so it goes back to false on every restart, including
        // each time controlsVisible toggles.
        var upPressed = false
        customKeyEvents.collectLatest { event ->
            resetLastInteractionTime()
            // Every event, key-downs included, resets the interaction time. Only key releases go
            // on to trigger actions.
            if (event.type != KeyEventType.KeyUp) return@collectLatest
            val disabledMessageId = player.getDisabledKeyActionMessageId(event.keyCode)
            // Branch order matters. Up and Back are checked before the disabled-key lookup, so
            // they are never blocked by it. A disabled key shows its message and never reaches
            // handleKeyUp. A true result from handleKeyUp ends handling. Any other key shows the
            // controls, or, when showControlsOnlyWithUpPress is set, does so only after an Up
            // release in this run.
            when {
                event.keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    upPressed = true
                    if (!controlsVisible) showControls(ControlsFocus.DEFAULT)
                }
                // Back hides visible controls. Otherwise it closes the player, or does nothing
                // when closePlayer is null.
                event.keyCode == KeyEvent.KEYCODE_BACK -> {
                    upPressed = false
                    if (controlsVisible) hideControls() else closePlayer?.invoke()
                }
                disabledMessageId != null -> onDisabledKeyActionMessage(disabledMessageId)
                player.handleKeyUp(event.keyCode, closePlayer) -> {}
                else -> if (!showControlsOnlyWithUpPress || upPressed) showControls(ControlsFocus.DEFAULT)
            }
        }
    }
}
