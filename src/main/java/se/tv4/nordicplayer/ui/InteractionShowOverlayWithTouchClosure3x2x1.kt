package se.tv4.nordicplayer.ui

import androidx.compose.ui.input.key.KeyEvent
import timber.log.Timber

/**
 * Resets the interaction timer on any key event while the controls are visible.
 * Never consumes the event.
 */
internal class InteractionShowOverlayWithTouchClosure3x2x1(
    private val controlsVisible: Boolean,
    private val resetLastInteractionTime: () -> Unit
): ((KeyEvent) -> Boolean) {
    override fun invoke(event: KeyEvent): Boolean {
        // The visibility value is fixed when this handler is created.
        if (controlsVisible) {
            Timber.d("Key timer reset")
            resetLastInteractionTime()
        }
        // Returning false lets the key event pass on to other handlers.
        return false
    }
}
