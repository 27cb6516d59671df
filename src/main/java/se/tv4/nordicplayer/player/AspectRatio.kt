/*
 * Pairs a width and height; value is their float ratio, e.g. 16 by 9 gives about 1.78.
 */
package se.tv4.nordicplayer.player

data class AspectRatio(
    val width: Int,
    val height: Int
) {
    val value = width / height.toFloat()
}
