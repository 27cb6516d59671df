/*
 * Identifies which ad integration a provider instance belongs to.
 */
package se.tv4.nordicplayer.ads

enum class AdsProviderName {
    FREE_WHEEL,
    PRISM,
    VELNODEX,
    INSTREAM,
    CAST,
    TEST,
}
