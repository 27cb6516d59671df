/*
 * Renders the cast controls dialog body as a composable function object whose inputs are fixed at
 * construction. On each invocation it reads the captured values (device, video, paused flag, seek
 * ability, volume) and passes them with the callbacks down to the child composables. Sections
 * whose value is null are left out. The divider and the disconnect button are always drawn last.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import se.tv4.nordicplayer.player.cast.CastDevice
import se.tv4.nordicplayer.video.Video

// Cast dialog Surface holding the controls Column: header, video controls, sound control,
// a separator line and the disconnect button.
internal class CastControlsDialogCastControlsDialogClosure8x1(
    private val castingDevice: CastDevice,
    private val video: Video?,
    private val close: () -> Unit,
    private val isPaused: Boolean,
    private val canSeek: Boolean,
    private val setPaused: (Boolean) -> Unit,
    private val soundVolume: Float?,
    private val changeSoundVolume: (Float) -> Unit,
    private val disconnect: () -> Unit,
) : @Composable () -> Unit {
    /**
     * Must run inside a composition, since it emits UI instead of returning a value.
     */
    @Composable
    override fun invoke() {
        // Uses the standard alert-dialog shape and container color. The inner Column is sized to
        // its widest child's maximum intrinsic width, so the fillMaxWidth separator spans that
        // width rather than the whole screen.
        Surface(
            shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            content = {
                Column(
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The header is always shown, even when video is null, and it receives close
                    // so the dialog can be dismissed from it.
                    CastHeader(
                        castingDevice = castingDevice,
                        video = video,
                        close = close,
                    )
                    // When video is null the playback controls are left out entirely. The null
                    // check smart-casts video so it can be passed as a non-null Video.
                    if (video != null) {
                        CastVideoDisplay(
                            video = video,
                            isPaused = isPaused,
                            canSeek = canSeek,
                            setPaused = setPaused,
                            modifier = Modifier.padding(
                                top = 8.dp,
                            ),
                        )
                    }
                    // A null volume hides the volume control, while a value such as 0.5f is passed
                    // through unchanged.
                    if (soundVolume != null) {
                        CastSoundControl(
                            soundVolume = soundVolume,
                            changeSoundVolume = changeSoundVolume,
                        )
                    }
                    // Padding comes before height, so the spacer takes 20 dp of top space plus a 1
                    // dp line, for 21 dp in all. The background only fills the 1 dp area inside
                    // the padding.
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                top = 20.dp,
                            )
                            .height(1.dp)
                            .background(color = colorResource(id = se.tv4.nordicplayer.R.color.cast_dialog_separator_color)),
                    )
                    // The button is aligned to the column's end edge, and tapping it calls
                    // disconnect directly with no confirmation step.
                    TextButton(
                        onClick = disconnect,
                        modifier = Modifier.align(
                            alignment = Alignment.End,
                        ),
                        content = `ComposableSingletons$CastControlsDialogKt`.`lambda-1`,
                    )
                }
            },
        )
    }
}
