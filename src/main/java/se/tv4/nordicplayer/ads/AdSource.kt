package se.tv4.nordicplayer.ads

internal enum class AdSource {
    DEFAULT,
    PROGRAMMATIC
}
