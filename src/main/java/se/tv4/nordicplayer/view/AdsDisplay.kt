/*
 * Exposes the AdViewProvider that gives the player the views hosting ad UI.
 */
package se.tv4.nordicplayer.view

import androidx.media3.common.AdViewProvider

interface AdsDisplay {
    val adViewProvider: AdViewProvider
}
