/*
 * Shows a cast dialog chosen by the provider's current connection state. A connected state opens
 * CastControlsDialog, and a disconnected state opens a device picker. The picker has two
 * overloads: the stateful one collects the device list from CastProvider and passes it, with a
 * connect-and-close callback, to the stateless one. The stateless one draws the list inside a
 * dark-themed AlertDialog.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.cast.CastConnectionState
import se.tv4.nordicplayer.player.cast.CastDevice
import se.tv4.nordicplayer.player.cast.CastProvider
import se.tv4.nordicplayer.ui.FocusableFilledTextButton
import se.tv4.nordicplayer.ui.createTestCastDevices
import se.tv4.nordicplayer.ui.playerTypography

@Composable
fun CastStatusDialog(
    castProvider: CastProvider,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
    close: () -> Unit,
) {
    // Collects only while the lifecycle is at least STARTED, and recomposes on each change, so the
    // shown dialog swaps as soon as the state changes.
    val connectionState by castProvider.connectionState.collectAsStateWithLifecycle()
    // Any other state draws nothing and never calls close, so the dialog vanishes without the
    // dismiss callback running.
    when (connectionState) {
        CastConnectionState.CONNECTED -> CastControlsDialog(
            castProvider = castProvider,
            fontFamily = fontFamily,
            modifier = modifier,
            close = close)
        CastConnectionState.DISCONNECTED -> ConnectCastDialog(
            castProvider = castProvider,
            fontFamily = fontFamily,
            modifier = modifier,
            close = close)
        else -> {}
    }
}

@Composable
internal fun ConnectCastDialog(
    castProvider: CastProvider,
    fontFamily: FontFamily,
    close: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val castDevices by castProvider.castDevices.collectAsStateWithLifecycle()

    // Selecting a device first asks the provider to connect, then closes the dialog.
    ConnectCastDialog(
        castDevices = castDevices,
        fontFamily = fontFamily,
        modifier = modifier,
        close = close,
        deviceSelected = { device ->
            castProvider.connect(device)
            close()
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConnectCastDialog(
    castDevices: List<CastDevice>,
    deviceSelected: (CastDevice) -> Unit,
    close: () -> Unit,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    // Forces a dark color scheme for this dialog whatever the surrounding app theme is.
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = playerTypography(fontFamily),
    ) {
        AlertDialog(
            onDismissRequest = close,
            modifier = modifier,
        ) {
            Column {
                // An empty device list gives a dialog with no buttons, which the user can only
                // leave through onDismissRequest.
                castDevices.forEach { device ->
                    FocusableFilledTextButton(onClick = { deviceSelected(device) }) {
                        // The icon is decorative, so a null contentDescription leaves screen
                        // readers announcing only the device name.
                        Image(
                            painter = painterResource(R.drawable.ic_oneui_cast_off),
                            contentDescription = null,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                        Text(text = device.name)
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun PreviewConnectCastDialog() {
    // The stateless overload lets the preview run without a CastProvider.
    ConnectCastDialog(
        castDevices = createTestCastDevices(),
        deviceSelected = {},
        close = {},
        fontFamily = FontFamily.SansSerif,
    )
}
