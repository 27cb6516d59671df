/*
 * Lists ad kinds, each flagged by whether it counts as tracked.
 */
package se.tv4.nordicplayer.ads

enum class AdType(val isTrackedAd: Boolean) {
    DEFAULT(true),
    BUMPER(false),
    SPONSOR(true),
    TRAILER(false),
}
