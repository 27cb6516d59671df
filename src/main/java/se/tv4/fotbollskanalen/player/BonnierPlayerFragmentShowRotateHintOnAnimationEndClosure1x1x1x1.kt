/*
 * Animator listener that hides the fragment's rotate hint when its animation ends, which on
 * Android also happens after a cancel.
 */
package se.tv4.fotbollskanalen.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class BonnierPlayerFragmentShowRotateHintOnAnimationEndClosure1x1x1x1 internal constructor(
    private val fragment: BonnierPlayerFragment
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        fragment.hideRotateHint()
    }
}
