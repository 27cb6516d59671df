/*
 * Names a rectangle inside an ImageBitmap by its top-left corner and its size.
 */
package se.tv4.nordicplayer.ui.trickplay

import androidx.compose.ui.graphics.ImageBitmap

data class ImageBitmapRegion(
    val imageBitmap: ImageBitmap,
    val regionX: Int,
    val regionY: Int,
    val regionWidth: Int,
    val regionHeight: Int
)
