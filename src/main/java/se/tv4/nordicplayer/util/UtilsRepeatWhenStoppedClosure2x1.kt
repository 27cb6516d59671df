package se.tv4.nordicplayer.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

/**
 * Launches action on the main thread as soon as the lifecycle owner is stopped,
 * and cancels it again when the owner is started.
 */
class UtilsRepeatWhenStoppedClosure2x1 internal constructor(
    private val ongoingAction: AtomicReference<Job?>,
    private val action: suspend CoroutineScope.() -> Unit
) : DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        // Cancels the job held in the shared reference, so no more than one action from it runs at
        // a time.
        ongoingAction.get()?.cancel()
        // The job is not tied to the owner's lifecycle; only onStart or the next onStop cancels
        // it.
        ongoingAction.set(GlobalScope.launch {
            withContext(Dispatchers.Main) {
                action()
            }
        })
    }

    override fun onStart(owner: LifecycleOwner) {
        ongoingAction.get()?.cancel()
        ongoingAction.set(null)
    }
}
