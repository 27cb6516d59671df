/*
 * A sendable cast message that selects an audio track by its Long id.
 */
package se.tv4.cc3.dto.cc3

data class ChangeAudioTrack(val value: Long) : SendableCastMessage {
    val type: String = "changeAudioTrack"
}
