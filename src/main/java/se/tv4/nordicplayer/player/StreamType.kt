/*
 * Enumerates the stream kinds; the handler maps each one to a switch type or to none.
 */
package se.tv4.nordicplayer.player

enum class StreamType {
    PlaybackStartOver,
    PlaybackOrigin,
    PlaybackManifest,
    VelnodexStartOver,
    VelnodexLive,
    VelnodexVod,
    PrismVod,
    PrismLive,
    FreeWheelVod,
}
