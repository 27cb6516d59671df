package se.tv4.nordicplayer.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Used to request focus by keeping a reference to the focus requester of the primary button.
 */
internal class StreamLimitStreamLimitLocationsDialogClosure1x1x1x2x1(
    private val primaryButtonFocusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope is not used; each invocation only moves focus to this dialog's primary button.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        primaryButtonFocusRequester.requestFocus()
    }
}
