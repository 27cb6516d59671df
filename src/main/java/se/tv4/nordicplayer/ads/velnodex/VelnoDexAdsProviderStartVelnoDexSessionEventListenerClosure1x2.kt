/*
 * Fails a waiting coroutine by resuming its held continuation with the received Exception, which
 * is rethrown at the point where it suspended.
 */
package se.tv4.nordicplayer.ads.velnodex

import com.velnodex.admanagement.Session
import kotlin.Unit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class VelnoDexAdsProviderStartVelnoDexSessionEventListenerClosure1x2(private val cont: CancellableContinuation<Session>) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        cont.resumeWithException(error)
    }
}
