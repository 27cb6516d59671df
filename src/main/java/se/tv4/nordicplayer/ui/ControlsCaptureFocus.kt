/*
 * Pairs an index with a ControlsFocus value; equality compares both fields.
 */
package se.tv4.nordicplayer.ui

internal data class ControlsCaptureFocus(
    val index: Int,
    val controlsFocus: ControlsFocus
)
