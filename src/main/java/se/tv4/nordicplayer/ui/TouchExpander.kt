/*
 * Holds the shared state of one expanded touch area: the target's and the parent's layout
 * coordinates, as observable state, plus the area's interaction source.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.LayoutCoordinates

data class TouchExpander(
        val layoutCoordinates: MutableState<LayoutCoordinates?> = mutableStateOf(null),
        val touchExpanderParentCoordinates: MutableState<LayoutCoordinates?> = mutableStateOf(null),
        val interactionSource: MutableInteractionSource = MutableInteractionSource(),
)
