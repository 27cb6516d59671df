/*
 * Binds the SeekBar's callback, state holders and layout values once at construction, so
 * doScrubbing can be handed around as a plain (InternalOngoingScrub) -> Unit; each invoke forwards
 * them unchanged along with the incoming scrub.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

/**
 * The MutableState holders are captured as objects, so doScrubbing receives the holders themselves
 * and not a snapshot of their values.
 */
internal class SeekBarSeekBarClosure7x1x1(
	private val onScrubbing: ((OngoingScrub?) -> Unit)?,
	private val ongoingScrubDelegate: MutableState<InternalOngoingScrub?>,
	private val durationMs: Long?,
	private val density: Density,
	private val barSize: Float,
	private val viewWidthDelegate: MutableIntState,
	private val positionInRootDelegate: MutableState<Offset>
) :
	(InternalOngoingScrub) -> Unit {
	// Reference to doScrubbing with the captured SeekBar state bound
	override operator fun invoke(scrub: InternalOngoingScrub) {
		doScrubbing(
			onScrubbing,
			ongoingScrubDelegate,
			durationMs,
			density,
			barSize,
			viewWidthDelegate,
			positionInRootDelegate,
			scrub
		)
	}
}
