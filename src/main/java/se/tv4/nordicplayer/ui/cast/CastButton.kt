/*
 * Renders a cast button that appears only when the cast provider reports at least one device,
 * showing an on or off icon depending on whether the connection state is CONNECTED. The
 * provider-based overload collects both state flows with lifecycle awareness and delegates to the
 * stateless overload, which the previews call directly. getCurrentCastIconResource makes the same
 * icon choice as a plain value, or returns null when no device is available.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.foundation.Image
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.cast.CastConnectionState
import se.tv4.nordicplayer.player.cast.CastProvider

/**
 * Reads the current flow values once instead of observing them, so callers must call it again to
 * see changes.
 */
fun CastProvider.getCurrentCastIconResource(): Int? {
    val castAvailable = castDevices.value.isNotEmpty()

    if (!castAvailable) return null

    return if (connectionState.value == CastConnectionState.CONNECTED) R.drawable.ic_oneui_cast_on else R.drawable.ic_oneui_cast_off
}

@Composable
fun CastButton(castProvider: CastProvider, onClick: () -> Unit) {
    val castAvailable = castProvider.castDevices.collectAsStateWithLifecycle().value.isNotEmpty()

    if (castAvailable) {
        val isCastConnected = castProvider.connectionState.collectAsStateWithLifecycle().value == CastConnectionState.CONNECTED
        CastButton(isCastConnected, onClick)
    }
}

@Composable
fun CastButton(isCastConnected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(
        modifier = modifier,
        onClick = onClick,
    ) {
        val iconResource = if (isCastConnected) R.drawable.ic_oneui_cast_on else R.drawable.ic_oneui_cast_off
        Image(
            painter = painterResource(iconResource),
            contentDescription = null
        )
    }
}

@Composable
@Preview
fun PreviewCastButton() {
    CastButton(
        isCastConnected = false,
        onClick = {},
    )
}

@Composable
@Preview
fun PreviewCastButtonCasting() {
    CastButton(
        isCastConnected = true,
        onClick = {},
    )
}
