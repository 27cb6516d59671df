/*
 * Draws the cast device picker: a title, a separator, one button per device, a second separator,
 * then a cancel button. Each device button passes its own device to deviceSelected, and cancel
 * calls close. Its width follows its widest child.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.cast.CastDevice
import se.tv4.nordicplayer.ui.FocusableFilledTextButton

@Composable
internal fun CastDialogColumn(
    castDevices: List<CastDevice>,
    close: () -> Unit,
    deviceSelected: (CastDevice) -> Unit
) {
    // IntrinsicSize.Max sizes the column to its widest child, such as the longest device name or
    // the title. The fillMaxWidth separators then match that width instead of stretching to the
    // parent's full width.
    Column(
        modifier = Modifier
            .width(IntrinsicSize.Max)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.cast__connect_to),
            style = MaterialTheme.typography.titleLarge
        )
        // Padding comes before height and background, so only the 1dp line is coloured, with a
        // 16dp margin above it and 20dp below.
        Spacer(
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 20.dp)
                .height(1.dp)
                .background(color = colorResource(id = R.color.cast_dialog_separator_color))
        )
        // With an empty list no device buttons appear, and the two separators sit 40dp apart.
        castDevices.forEach { device ->
            FocusableFilledTextButton(
                onClick = { deviceSelected(device) }
            ) {
                Text(text = device.friendlyName)
            }
        }
        Spacer(
            Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .height(1.dp)
                .background(color = colorResource(id = R.color.cast_dialog_separator_color))
        )
        // align(Alignment.End) overrides the column's Start alignment for this button only.
        TextButton(
            modifier = Modifier.align(Alignment.End),
            onClick = close,
            content = { Text(text = stringResource(id = R.string.cast__cancel_button)) }
        )
    }
}
