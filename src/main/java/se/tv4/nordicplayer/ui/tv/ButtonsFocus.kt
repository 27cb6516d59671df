package se.tv4.nordicplayer.ui.tv

internal enum class ButtonsFocus {
    DEFAULT,
    LEFT_BUTTON,
    RIGHT_BUTTON
}
