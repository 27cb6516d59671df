/*
 * Cancels the wrapped event listener each time it is invoked; the throwable, which may be null, is
 * ignored.
 */
package se.tv4.nordicplayer.ads.velnodex

import kotlin.Unit

internal class VelnoDexAdsProviderStartVelnoDexSessionClosure1x1(private val eventListener: VelnodexEventListener) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        eventListener.cancel()
    }
}
