/*
 * A key code paired with its Compose event type, compared by value.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.ui.input.key.KeyEventType

data class CustomKeyEvent(val keyCode: Int, val type: KeyEventType)
