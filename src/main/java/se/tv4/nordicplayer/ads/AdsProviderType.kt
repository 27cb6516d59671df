package se.tv4.nordicplayer.ads

internal enum class AdsProviderType {
    CSAI,
    SSAI,
    CAST,
}
