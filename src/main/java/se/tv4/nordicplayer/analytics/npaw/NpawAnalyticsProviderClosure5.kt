package se.tv4.nordicplayer.analytics.npaw

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import se.tv4.nordicplayer.util.repeatWhenStopped

/**
 * Launches two coroutines in the given scope to track app foreground / background transitions:
 *
 * - one sends [NpawCustomEventName.ENTER_FOREGROUND] each time the lifecycle is started again after backgrounding;
 * - one marks the app as backgrounded when stopped and sends [NpawCustomEventName.ENTER_BACKGROUND]
 *   unless the provider is destroyed.
 */
internal class NpawAnalyticsProviderClosure5(
    private val lifecycle: Lifecycle,
    private val isBackgrounded: AtomicReference<Boolean?>,
    private val provider: NpawAnalyticsProvider,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The check skips the first STARTED pass, when the flag is still null, so
                // ENTER_FOREGROUND is sent only after a prior stop.
                if (isBackgrounded.get() == true) {
                    isBackgrounded.set(false)
                    provider.handleCustomEvent(NpawCustomEvent(NpawCustomEventName.ENTER_FOREGROUND))
                }
            }
        }
        scope.launch {
            lifecycle.repeatWhenStopped {
                // Set before the destroyed check, so the next start still sends ENTER_FOREGROUND
                // even when ENTER_BACKGROUND was skipped.
                isBackgrounded.set(true)
                if (!provider.isDestroyed) {
                    provider.handleCustomEvent(NpawCustomEvent(NpawCustomEventName.ENTER_BACKGROUND))
                }
            }
        }
    }
}
