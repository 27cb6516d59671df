/*
 * Receiver connection phases, which CastProviderImpl maps one to one from cc3 connection states.
 */
package se.tv4.nordicplayer.player.cast

enum class CastConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
}
