package se.tv4.nordicplayer.ui.tv

internal data class ButtonsCaptureFocus(val index: Int, val buttonsFocus: ButtonsFocus)
