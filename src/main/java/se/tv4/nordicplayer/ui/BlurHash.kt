/*
 * Turns a blur string and target size into a drawable, handed back by callback.
 */
package se.tv4.nordicplayer.ui

import android.graphics.drawable.BitmapDrawable

interface BlurHash {
    fun execute(blurString: String, width: Int, height: Int, response: (BitmapDrawable) -> Unit)
}
