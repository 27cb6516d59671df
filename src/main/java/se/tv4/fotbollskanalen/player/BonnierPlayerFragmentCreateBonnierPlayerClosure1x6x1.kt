/*
 * No-argument callback forwarding to the fragment's onFullscreenClicked; equal when fragments are.
 */
package se.tv4.fotbollskanalen.player

internal data class BonnierPlayerFragmentCreateBonnierPlayerClosure1x6x1(private val receiver: BonnierPlayerFragment) : () -> Unit {
    override fun invoke() = receiver.onFullscreenClicked()
}
