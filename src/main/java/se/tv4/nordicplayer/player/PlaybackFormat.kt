/*
 * Carries an optional frame rate and a bitrate in kilobits per second.
 */
package se.tv4.nordicplayer.player

data class PlaybackFormat(
    val frameRate: Float? = null,
    val bitrateKbps: Long? = null,
)
