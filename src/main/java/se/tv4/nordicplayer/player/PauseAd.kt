/*
 * A pause ad with an image, an optional click-through URI and four callbacks; data class equality
 * compares the callback instances too.
 */
package se.tv4.nordicplayer.player

import android.net.Uri

data class PauseAd(
    val id: String,
    val imageUri: Uri,
    val clickThroughUri: Uri?,
    val onError: () -> Unit,
    val onShow: () -> Unit,
    val onHide: () -> Unit,
    val onClick: () -> Unit,
)
