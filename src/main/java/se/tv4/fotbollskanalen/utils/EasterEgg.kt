package se.tv4.fotbollskanalen.utils

import android.content.Context

class EasterEgg(val context: Context) {

    private var lastEasterEggTapTimeMs = 0L
    private var easterEggTapCount = 0
    /**
     * The sequence d, d, d, e, e, d must be entered with at most 1000 ms between taps.
     */
    private val easterEgg = charArrayOf('d', 'd', 'd', 'e', 'e', 'd')

    fun easterEgg(easterChar: Char): Boolean {
        // Only do Easter egg on beta or debug versions
        if (!Version.isBetaFlavorOrDebugMode(context)) return false

        val currentTimeMs = System.currentTimeMillis()

        // Reset easter egg state if user taps too slowly
        if (currentTimeMs - lastEasterEggTapTimeMs > 1000) {
            easterEggTapCount = 0
        }

        lastEasterEggTapTimeMs = currentTimeMs

        // A wrong character resets to zero without counting itself as a first tap, so after an
        // extra 'd' the full six taps are needed again.
        if (easterEggTapCount < easterEgg.size && easterEgg[easterEggTapCount] == easterChar) {
            if (easterEggTapCount == easterEgg.size - 1) {
                // Easter egg revealed !!
                easterEggTapCount = 0
                // Cleared so the next tap after a reveal always starts a fresh sequence.
                lastEasterEggTapTimeMs = 0
                return true
            } else {
                easterEggTapCount++
            }
        } else {
            // User did not get the Easter egg right, reset state
            easterEggTapCount = 0
        }
        return false
    }
}
