/*
 * Defines the contract for sending fatal errors and ad events to Youbora, and for releasing it.
 */
package se.tv4.nordicplayer.analytics.youbora

import se.tv4.nordicplayer.ads.ima.RawAdEvent
import se.tv4.nordicplayer.state.PlaybackException

interface YouboraAdapter {
    fun onFatalError(playbackException: PlaybackException)

    fun onAdEvent(rawAdEvent: RawAdEvent)

    fun destroy()
}
