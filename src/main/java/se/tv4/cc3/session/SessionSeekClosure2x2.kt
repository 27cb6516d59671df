/*
 * Bridges the result callback of a Cast seek request into a suspended coroutine.
 */
package se.tv4.cc3.session

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * ResultCallback for seek response
 */
internal class SessionSeekClosure2x2(private val continuation: CancellableContinuation<Unit>) :
    ResultCallback<RemoteMediaClient.MediaChannelResult> {
    /**
     * Resumes with Unit whatever the result status is, so the caller continues even when the seek
     * fails.
     */
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        continuation.resume(Unit)
    }
}
