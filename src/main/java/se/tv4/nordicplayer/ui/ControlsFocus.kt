/*
 * Four focus positions for the controls, with DEFAULT at ordinal zero.
 */
package se.tv4.nordicplayer.ui

internal enum class ControlsFocus {
    DEFAULT, SEEK, RIGHT_BUTTON, DEFAULT_BUTTON
}
