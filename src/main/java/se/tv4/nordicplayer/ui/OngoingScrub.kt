/*
 * Carries the state of a scrub in progress: observable raw and smoothed positions in milliseconds,
 * and a mapping from a position to an offset in root coordinates, which may be null.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

@Stable
data class OngoingScrub(
    val positionMs: State<Long?>,
    val smoothPositionMs: State<Long?>,
    val getScrubPositionInRoot: (Long) -> Offset?,
)
