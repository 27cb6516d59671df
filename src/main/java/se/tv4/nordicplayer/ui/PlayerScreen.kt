/*
 * Builds the full player screen: it reads the player's pause state, themes the tree with the given
 * colors and a typography built from the font family, and publishes the UI type through
 * LocalUiType. Every remaining option is handed on to PlayerScreenSurfaceContent. Controls
 * visibility lives in one MutableState created here and passed down, so the inner content reads
 * and writes the same value.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow
import se.tv4.nordicplayer.player.Player

@Composable
fun PlayerScreen(
    player: Player,
    colorScheme: ColorScheme,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    type: UiType = UiType.DEFAULT,
    onBack: (() -> Unit)? = null,
    family: FontFamily = FontFamily.SansSerif,
    autoHideMillis: Long? = controlsDefaultAutoHide(),
    showControls: Boolean = true,
    isInline: Boolean = false,
    hasOverlay: Boolean = true,
    keepScreenOn: Boolean = true,
    overrides: Overrides = Overrides(),
    content: CustomContent? = null,
    overlay: (@Composable () -> Unit)? = null,
    keyEvents: Flow<CustomKeyEvent>? = null,
    isFullscreen: Boolean = false,
    onControlsVisibilityChanged: ((Boolean) -> Unit)? = null,
    onLayoutChanged: ((LayoutCoordinates) -> Unit)? = null,
) {
    // Reset whenever showControls changes.
    val controlsVisibleState = remember(showControls) { mutableStateOf(false) }

    // Inline players skip the pause-capability check entirely, so the freeze logic runs only on
    // non-inline screens.
    if (!isInline) {
        val canPause by player.canPause.collectAsStateWithLifecycle()
        // canPause is compared with true, so a null value and false both leave playback unfrozen.
        if (canPause == true) {
            // Only freeze when the custom content asks for it.
            player.FreezePlaybackWhen(content?.freezePlayback == true)
        }
    }
    // Pause state is collected whether or not the screen is inline, and handed to the TalkBack
    // helper.
    TalkBackPlayingPause(player.isPaused.collectAsStateWithLifecycle())

    val typography = playerTypography(family)

    MaterialTheme(colorScheme = colorScheme, typography = typography) {
        // The type is provided as a composition local and also passed explicitly below, so both
        // routes carry the same value.
        CompositionLocalProvider(LocalUiType provides type) {
            Surface {
                // Arguments are positional, so their order must match the callee's parameter list;
                // reordering either side can silently swap same-typed values such as the Boolean
                // flags.
                PlayerScreenSurfaceContent(
                    modifier,
                    keepScreenOn,
                    player,
                    onBack,
                    contentModifier,
                    type,
                    content,
                    overlay,
                    onLayoutChanged,
                    isInline,
                    onControlsVisibilityChanged,
                    controlsVisibleState,
                    showControls,
                    keyEvents,
                    isFullscreen,
                    hasOverlay,
                    autoHideMillis,
                    overrides,
                )
            }
        }
    }
}

/**
 * Thin accessor over the controls visibility state created in PlayerScreen.
 */
private fun isControlsVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing the value lets Compose recompose anything that reads this state.
 */
private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
