package se.tv4.nordicplayer.ads

internal enum class AdsProviderName {
    FREE_WHEEL,
    PRISM,
    VELNODEX,
    INSTREAM,
    CAST,
    TEST,
}
