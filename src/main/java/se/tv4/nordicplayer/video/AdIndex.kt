/*
 * Gives ad positions their own type over Int; ++ returns value+1.
 */
package se.tv4.nordicplayer.video

@JvmInline
value class AdIndex(val value: Int) {
    operator fun inc() = AdIndex(value + 1)
}
