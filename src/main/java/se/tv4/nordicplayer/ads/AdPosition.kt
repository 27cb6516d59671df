/*
 * Tells whether an ad plays before the content or partway through it.
 */
package se.tv4.nordicplayer.ads

enum class AdPosition {
    PREROLL,
    MIDROLL
}
