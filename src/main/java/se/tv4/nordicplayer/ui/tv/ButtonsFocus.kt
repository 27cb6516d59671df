/*
 * Three focus states: the default state, or the left or the right button.
 */
package se.tv4.nordicplayer.ui.tv

enum class ButtonsFocus {
    DEFAULT,
    LEFT_BUTTON,
    RIGHT_BUTTON
}
