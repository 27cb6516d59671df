/*
 * Gives ad break positions their own type over Int; ++ adds one.
 */
package se.tv4.nordicplayer.video

@JvmInline
value class AdBreakIndex(val value: Int) {
    operator fun inc() = AdBreakIndex(value + 1)
}
