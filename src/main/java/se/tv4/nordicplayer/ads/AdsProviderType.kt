/*
 * Classifies providers as client-side insertion, server-side insertion or cast.
 */
package se.tv4.nordicplayer.ads

enum class AdsProviderType {
    CSAI,
    SSAI,
    CAST,
}
