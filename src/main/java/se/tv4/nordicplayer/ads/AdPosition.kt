package se.tv4.nordicplayer.ads

internal enum class AdPosition {
    PREROLL,
    MIDROLL
}
