/*
 * Pairs an integer index with a ButtonsFocus value as one immutable record.
 */
package se.tv4.nordicplayer.ui.tv

data class ButtonsCaptureFocus(val index: Int, val buttonsFocus: ButtonsFocus)
