package se.tv4.nordicplayer.trickplay

import android.graphics.Bitmap

/**
 * @param image the frame as a [Bitmap]
 * @param regionX left coordinate in the [image]
 * @param regionY top coordinate in the [image]
 * @param regionWidth width of the region to show
 * @param regionHeight height of the region to show
 */
public data class ImageRegion(
    val image: Bitmap,
    val regionX: Int,
    val regionY: Int,
    val regionWidth: Int,
    val regionHeight: Int
)
