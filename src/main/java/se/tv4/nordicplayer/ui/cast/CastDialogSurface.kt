/*
 * Wraps the cast device picker in a Surface with the default alert dialog shape and container
 * colour, passing the devices and both callbacks on to CastDialogColumn unchanged.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import se.tv4.nordicplayer.player.cast.CastDevice

@Composable
internal fun CastDialogSurface(
    castDevices: List<CastDevice>,
    close: () -> Unit,
    deviceSelected: (CastDevice) -> Unit
) {
    Surface(
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        content = {
            CastDialogColumn(
                castDevices = castDevices,
                close = close,
                deviceSelected = deviceSelected
            )
        }
    )
}
