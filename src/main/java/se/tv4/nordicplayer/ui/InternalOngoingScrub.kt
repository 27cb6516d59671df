package se.tv4.nordicplayer.ui

import androidx.compose.runtime.State

/**
 * Internal fields that keeps track of the state during and ongoing scrub.
 * Note that these are available internally while scrubbing, and not exposed to the public API.
 */
internal data class InternalOngoingScrub(
    val positionMs: State<Long?>,
    val smoothPositionMs: State<Long?>,
)
