/*
 * Keeps a standalone player's fragment, title and playback-finished flag in a ViewModel, so they
 * outlive configuration changes.
 */
package se.tv4.fotbollskanalen.views.standaloneplayer

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import se.tv4.fotbollskanalen.player.BonnierPlayerFragment

class StandalonePlayerViewModel @Inject constructor(): ViewModel() {
    var bonnierPlayerFragment: BonnierPlayerFragment? = null
    var title: String = ""
    var isPlaybackFinished: Boolean = false
}
