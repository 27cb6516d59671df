package se.tv4.nordicplayer.ui

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that sets the "should zoom" state based on the pinch/zoom gesture.
 */
internal class InteractionShowOverlayWithTouchPointerInputModifierClosure2x1x1(
    private val isPortrait: Boolean,
    private val onShouldZoom: ((Boolean) -> Unit)?
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // The gesture is detected in every orientation. In portrait it is ignored.
        scope.detectZoomGesture { shouldZoom ->
            // if we're not in portrait mode, and we have a shouldZoom callback, call it.
            if (!isPortrait) {
                // With a null callback the gesture is a no-op.
                onShouldZoom?.invoke(shouldZoom)
            }
        }
    }
}
