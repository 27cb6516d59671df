/*
 * Inflates the ad layout once and hands its container to Media3 through AdViewProvider. showIn
 * moves that single root view into the given parent, detaching it from any earlier parent first.
 */
package se.tv4.nordicplayer.view

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.core.view.updateLayoutParams
import androidx.media3.common.AdViewProvider
import se.tv4.nordicplayer.databinding.AdsDisplayBinding

internal class AdsDisplayImpl(context: Context): AdsDisplay {
    private val binding = AdsDisplayBinding.inflate(LayoutInflater.from(context), null, false).apply {
        // The ad container is twice as tall as the clipping view
        adUiClip.addOnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
            v.post {
                adUiContainer.updateLayoutParams {
                    // This runs in a posted task so the resize happens after the current layout
                    // pass. For example, a 300px clip gives a 600px container.
                    height = (bottom - top) * 2
                }
            }
        }
    }

    override val adViewProvider: AdViewProvider = AdViewProvider { binding.adUiContainer }

    fun showIn(parent: ViewGroup) {
        // Returning early skips the remove and re-add when the view is already attached to this
        // parent.
        if (binding.root.parent == parent) return
        (binding.root.parent as? ViewGroup)?.removeView(binding.root)
        parent.addView(binding.root, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}
