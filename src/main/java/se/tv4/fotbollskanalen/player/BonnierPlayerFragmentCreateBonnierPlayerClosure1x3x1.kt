/*
 * Data-class function object that forwards an error handler to the fragment's suspending
 * handlePlayerEvents; equality compares the held fragment.
 */
package se.tv4.fotbollskanalen.player

import se.tv4.nordicplayer.state.PlaybackException

internal data class BonnierPlayerFragmentCreateBonnierPlayerClosure1x3x1(private val receiver: BonnierPlayerFragment) : suspend ((PlaybackException) -> Unit) -> Unit {
    override suspend fun invoke(p1: (PlaybackException) -> Unit) = receiver.handlePlayerEvents(p1)
}
