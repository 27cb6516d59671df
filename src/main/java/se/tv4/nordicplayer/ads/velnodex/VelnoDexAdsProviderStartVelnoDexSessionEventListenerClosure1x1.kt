/*
 * Completes a waiting coroutine by resuming its held continuation with the received Session; the
 * continuation can be resumed only once.
 */
package se.tv4.nordicplayer.ads.velnodex

import com.velnodex.admanagement.Session
import kotlin.Unit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class VelnoDexAdsProviderStartVelnoDexSessionEventListenerClosure1x1(private val cont: CancellableContinuation<Session>) : (Session) -> Unit {
    override fun invoke(session: Session) {
        cont.resume(session)
    }
}
