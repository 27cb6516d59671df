/*
 * Shows an overlay for the state of a cast session. The first overload collects the connection
 * state and the casting device from a CastProvider and hands plain values to the second overload,
 * which does the drawing. Connecting and disconnecting show a spinner. Connected shows a line of
 * text with the device name. Every other state draws nothing. The preview functions render each of
 * these cases.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.cast.CastConnectionState
import se.tv4.nordicplayer.player.cast.CastProvider
import se.tv4.nordicplayer.ui.playerTypography
import se.tv4.nordicplayer.util.whenTrue

/**
 * Collects both provider flows in a lifecycle-aware way, so a change to either one recomposes this
 * overlay; a null casting device becomes a null device name.
 */
@Composable
internal fun PlayerCastConnectionStatusDisplay(
    castProvider: CastProvider,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
    bottomPadding: Dp = 0.dp,
    compact: Boolean = false,
) {
    val connectionState by castProvider.connectionState.collectAsStateWithLifecycle()
    val castingDevice by castProvider.castingDevice.collectAsStateWithLifecycle()
    PlayerCastConnectionStatusDisplay(
        castConnectionState = connectionState,
        deviceName = castingDevice?.name,
        fontFamily = fontFamily,
        modifier = modifier,
        bottomPadding = bottomPadding,
        compact = compact,
    )
}

/**
 * Takes plain values, so it can be previewed without a provider; fontFamily is used only to build
 * the default typography, so passing an explicit typography makes fontFamily have no effect.
 */
@Composable
internal fun PlayerCastConnectionStatusDisplay(
    castConnectionState: CastConnectionState,
    deviceName: String?,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
    typography: Typography = playerTypography(fontFamily),
    bottomPadding: Dp = 0.dp,
    compact: Boolean = false,
) {
    // A null text means a busy state and selects the spinner below, while the early return in the
    // else branch leaves the composable with no UI at all.
    val text = when (castConnectionState) {
        CastConnectionState.CONNECTING, CastConnectionState.DISCONNECTING -> {
            null
        }
        CastConnectionState.CONNECTED -> {
            // A missing device name is passed to the string resource as an empty string rather
            // than null.
            stringResource(R.string.chromecast__playing, deviceName ?: "")
        }
        else -> {
            // Nothing is shown in any other state
            return
        }
    }

    // Wraps the overlay in a dark color scheme and the chosen typography, so the
    // MaterialTheme.typography lookups below resolve to that typography.
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = typography,
    ) {
        // Draws a 40% black scrim; bottomPadding reserves space at the bottom, which moves the
        // centered content upward by half that amount.
        Column(
            modifier = modifier
                .background(Color.Black.copy(alpha = 0.4f))
                .padding(bottom = bottomPadding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Adds the rounded black backdrop only when there is text, so the spinner has no box
            // behind it.
            Box(
                modifier = Modifier
                    .whenTrue(
                        text != null
                    ) {
                        /* Rounded black backdrop behind the device text */
                        background(Color.Black, RoundedCornerShape(10.dp))
                    },
            ) {
                if (text == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.width(64.dp),
                        color = colorResource(R.color.red_dark),
                        strokeWidth = 6.dp,
                    )
                } else {
                    // Compact mode uses 8dp padding and labelLarge, for example on small players,
                    // instead of 24dp and titleLarge.
                    if (compact) {
                        Text(
                            modifier = Modifier.padding(8.dp),
                            text = text,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    } else {
                        Text(
                            modifier = Modifier.padding(24.dp),
                            text = text,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun PreviewCastConnectionDisplayConnecting() {
    // Shows the connecting spinner with no device name.
    PlayerCastConnectionStatusDisplay(
        castConnectionState = CastConnectionState.CONNECTING,
        deviceName = null,
        fontFamily = FontFamily.SansSerif,
    )
}

@Preview
@Composable
fun PreviewCastConnectionDisplayConnected() {
    // The fixed 400 by 200 box, together with fillMaxSize, lets the preview show the scrim
    // covering an area the size of a player.
    Box(
        modifier = Modifier.width(400.dp).height(200.dp),
    ) {
        PlayerCastConnectionStatusDisplay(
            castConnectionState = CastConnectionState.CONNECTED,
            deviceName = "TestDevice",
            fontFamily = FontFamily.SansSerif,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Preview
@Composable
fun PreviewCastConnectionDisplayDisconnecting() {
    // The device name is ignored here, because disconnecting shows only the spinner.
    PlayerCastConnectionStatusDisplay(
        castConnectionState = CastConnectionState.DISCONNECTING,
        deviceName = "TestDevice",
        fontFamily = FontFamily.SansSerif,
    )
}
