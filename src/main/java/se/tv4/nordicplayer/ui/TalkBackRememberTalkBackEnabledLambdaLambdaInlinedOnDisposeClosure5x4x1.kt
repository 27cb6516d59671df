/*
 * When the effect is disposed, unregisters the touch exploration listener so it no longer receives
 * state changes after leaving composition.
 */
package se.tv4.nordicplayer.ui

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

class TalkBackRememberTalkBackEnabledLambdaLambdaInlinedOnDisposeClosure5x4x1(
    private val accessibilityManager: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        accessibilityManager.removeTouchExplorationStateChangeListener(listener)
    }
}
