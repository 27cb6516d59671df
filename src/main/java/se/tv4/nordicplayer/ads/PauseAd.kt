/*
 * Holds an ad image Uri plus optional click-through and tracking URLs.
 */
package se.tv4.nordicplayer.ads

import android.net.Uri

data class PauseAd(
    val imageSource: Uri,
    val clickThroughUrl: String?,
    val trackCompleteUrl: String?,
    val trackCloseUrl: String?,
    val trackClickUrl: String?
)
