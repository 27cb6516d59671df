/*
 * A sendable cast message that sets subtitle size to a string value.
 */
package se.tv4.cc3.dto.cc3

data class ChangeSubtitleSize(val value: String) : SendableCastMessage {
    val type: String = "setSubtitlesSize"
}
