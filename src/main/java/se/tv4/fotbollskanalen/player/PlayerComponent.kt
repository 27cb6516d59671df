/*
 * Builds the Compose player screen for clips by handing a player to the library's PlayerScreen
 * with its own top-bar buttons and a dark color scheme, and shows a pop-up when playback fails.
 * PlayerUI stores the player in the top-level variable p, which createOverrides reads to choose
 * the mute icon from the audio volume, so p must be set before createOverrides runs. Errors arrive
 * through handlePlayerEvents, which receives a callback that writes into composition state.
 * Loading is a separate full-screen spinner.
 */
package se.tv4.fotbollskanalen.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import kotlin.reflect.KSuspendFunction1
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.cast.CastHelper
import se.tv4.fotbollskanalen.views.cast.CastMediaRouteDialogFactory
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.ui.ClosePlayerButton
import se.tv4.nordicplayer.ui.FocusableTextButton
import se.tv4.nordicplayer.ui.Overrides
import se.tv4.nordicplayer.ui.PlaybackErrorDisplay
import se.tv4.nordicplayer.ui.PlayerScreen
import se.tv4.nordicplayer.ui.RotateScreenButton
import se.tv4.nordicplayer.ui.UiType

/**
 * Holds the player from the most recent PlayerUI composition and is shared with createOverrides;
 * while it is null, the volume there is null too and the unmuted icon is shown.
 */
var p: Player? = null

@Composable
fun PlayerUI(
    player: Player,
    handlePlayerEvents: suspend ((PlaybackException) -> Unit) -> Unit,
    retryVideoStart: () -> Unit,
    onCloseClicked: () -> Unit,
    onFullscreenClicked: () -> Unit,
    onMuteUnmuteClicked: () -> Unit,
    onPictureInPictureClicked: () -> Unit,
    isFullscreen: Boolean,
    onControlsVisibilityChanged: (Boolean) -> Unit,
) {
    // Remembered across recompositions; null means no error pop-up is drawn.
    var error by remember { mutableStateOf<PlaybackException?>(null) }
    // Assigned before createOverrides is called below, so the overrides read this player's volume
    // and not a previous one.
    p = player

    // Keyed on player, so collection restarts when a different player is passed in and is
    // cancelled when PlayerUI leaves composition.
    LaunchedEffect(key1 = player) {
        // Each exception passed to the callback replaces the stored error, which recomposes
        // PlayerUI and shows the pop-up.
        handlePlayerEvents { e -> error = e }
    }

    // Called on every recomposition, so a new Overrides object is built each time with the current
    // callbacks and volume.
    val overrides = createOverrides(onFullscreenClicked, onMuteUnmuteClicked, onPictureInPictureClicked)

    PlayerScreen(
        player = player,
        colorScheme = nordicColorScheme(),
        modifier = Modifier.fillMaxSize(),
        type = UiType.CLIP,
        onBack = onCloseClicked,
        isFullscreen = isFullscreen,
        overrides = overrides,
        onControlsVisibilityChanged = onControlsVisibilityChanged,
    )

    // Read so that changes in rendering and playback state trigger recomposition
    val isRenderingVideo = player.isRenderingVideo.collectAsStateWithLifecycle().value
    val playbackState = player.playbackState.collectAsStateWithLifecycle().value

    // Shows playback error pop-up
    error?.let {
        // Both retry and dismiss close the player, and the start-page, login and logout actions do
        // nothing.
        PlaybackErrorDisplay(
            it,
            UiType.CLIP,
            retry = { onCloseClicked() },
            dismiss = { onCloseClicked() },
            toStartPage = {},
            login = {},
            logout = {},
        )
    }
}

@Composable
fun nordicColorScheme(): ColorScheme {
    // Returns the Material 3 default dark scheme without changes.
    val colorScheme = darkColorScheme()
    return colorScheme
}

@Composable
fun Loading() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The width of 64dp combined with aspect ratio 1 gives a 64 by 64 square spinner.
        CircularProgressIndicator(
            modifier = Modifier
                .width(64.dp)
                .aspectRatio(1f),
            color = colorResource(R.color.primary_dark),
            strokeWidth = 6.dp
        )
    }
}

@Composable
fun createOverrides(
    onFullscreenClicked: () -> Unit,
    onMuteUnmuteClicked: () -> Unit,
    onPictureInPictureClicked: () -> Unit,
): Overrides =
    object : Overrides() {

        // Read while the object is built inside composable createOverrides, so volume changes
        // recompose the caller and rebuild the overrides.
        val volume = p?.audioVolume?.collectAsStateWithLifecycle()?.value

        @Composable
        override fun RowScope.TopButtons(onClose: (() -> Unit)?) {
            // The cast route button is added only when Google Cast is enabled.
            if (CastHelper.isGoogleCastEnabled()) {
                AndroidView(factory = { context ->
                    MediaRouteButton(context).apply {
                        // The custom dialog factory is set on the button before CastButtonFactory
                        // attaches it to the Cast route selector.
                        dialogFactory = CastMediaRouteDialogFactory()
                        CastButtonFactory.setUpMediaRouteButton(context, this)
                    }
                })
            }
            // The Settings icon button triggers the picture-in-picture callback.
            FocusableTextButton(onClick = { onPictureInPictureClicked() }, content = { Icon(Icons.Filled.Settings, null) })
            RotateScreenButton({ onFullscreenClicked() })
            // The mute icon shows only when volume is exactly 0f; any other value or null shows
            // volume_2, for example 0.01f.
            FocusableTextButton(
                onClick = { onMuteUnmuteClicked() },
                content = {
                    Image(
                        painterResource(
                            if (volume == 0f) {
                                R.drawable.volume_mute
                            } else {
                                R.drawable.volume_2
                            },
                        ),
                        null,
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                },
            )
            // The close button is drawn only when PlayerScreen supplies an onClose handler.
            onClose?.let { ClosePlayerButton(onCloseClicked = onClose) }
        }
    }
