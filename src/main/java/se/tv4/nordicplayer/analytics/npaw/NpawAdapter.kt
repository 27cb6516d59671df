/*
 * Contract for an NPAW reporter: recoverable and fatal playback errors, custom events, and
 * teardown through destroy.
 */
package se.tv4.nordicplayer.analytics.npaw

import se.tv4.nordicplayer.state.PlaybackException

interface NpawAdapter {

    fun onRecoverableError(playbackException: PlaybackException)

    fun onFatalError(
        playbackException: PlaybackException,
        noVideoStreamAvailable: Boolean = false,
    )

    fun onCustomEvent(event: NpawCustomEvent)

    fun destroy()
}
