/*
 * Turns the player's flows and the current UI type into Compose values that the player UI reads
 * during composition. Each flow-based helper is remembered per Player instance, so its derived
 * flow is built once, then collected with lifecycle awareness, starting from false or null until
 * the first emission. The UI-type helpers read LocalUiType, which falls back to DEFAULT when no
 * provider sets it. FreezePlaybackWhen acts only on a LocalPlayer and ties freezing to the
 * composable's time in the composition.
 */
package se.tv4.nordicplayer.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.video.UserTier

/**
 * Being static, changing the provided value recomposes everything below the provider, not only the
 * places that read it.
 */
val LocalUiType: ProvidableCompositionLocal<UiType> = staticCompositionLocalOf { UiType.DEFAULT }

@Composable
fun isScreenPortrait() = LocalConfiguration.current.run {
    // Any orientation other than landscape, including an undefined one, counts as portrait.
    orientation != Configuration.ORIENTATION_LANDSCAPE
}

@Composable
fun isPortrait(): Boolean {
    return when (LocalUiType.current) {
        UiType.DEFAULT, UiType.SHORTS -> isScreenPortrait()
        // These layouts are treated as landscape whatever the device orientation is.
        UiType.TV, UiType.CLIP, UiType.SHORTS_TV -> false
    }
}

@Composable
fun supportInteractiveAd(): Boolean {
    return when (LocalUiType.current) {
        UiType.DEFAULT, UiType.SHORTS, UiType.CLIP -> true
        UiType.TV, UiType.SHORTS_TV -> false
    }
}

@Composable
fun Player.isPlayingAd() = remember(this) {
    videoAd.map { it != null }.distinctUntilChanged().debounce {
        // Report a started ad immediately, but hold the flag for 200 ms after an ad ends.
        if (it) 0L else 200L
    }
}.collectAsStateWithLifecycle(initialValue = false)

@Composable
fun Player.isBuffering() = remember(this) {
    playbackState.map { it == PlaybackState.BUFFERING }.distinctUntilChanged().debounce {
        // Report buffering only after 800 ms; clear it immediately.
        if (it) 800L else 0L
    }
}.collectAsStateWithLifecycle(initialValue = false)

@Composable
fun Player.getUserTier(): State<UserTier?> = remember(this) {
    // Null when there is no video or it carries no playback data.
    video.map { it?.videoPlayback?.userTier }
}.collectAsStateWithLifecycle(initialValue = null)

@Composable
fun Player.isFirstFrameOnScreen() = isRenderingVideo.collectAsStateWithLifecycle().value.let { rendering ->
    var isFrameRendered by remember { mutableStateOf(false) }
    // The flag is set after composition, so it lags rendering by one recomposition.
    LaunchedEffect(rendering) {
        isFrameRendered = rendering
    }
    isFrameRendered
}

@Composable
fun Player.FreezePlaybackWhen(frozen: Boolean) {
    // Players that are not a LocalPlayer are left untouched.
    val thisPlayer = this as? LocalPlayer ?: return

    DisposableEffect(thisPlayer, frozen) {
        if (frozen) {
            thisPlayer.freeze()
        } else {
            thisPlayer.unfreeze()
        }

        // Runs before the effect restarts on a new frozen value and when the composable leaves, so
        // the player never stays frozen after removal.
        onDispose { thisPlayer.unfreeze() }
    }
}

@Composable
fun Player.shouldShowSeekControls() = canSeek.collectAsStateWithLifecycle().value
    .takeIf { it == true }
    ?.let {
        // For clips, a pause ad being shown hides seek controls; a null or false canSeek hides
        // them for every UI type.
        if (LocalUiType.current == UiType.CLIP) {
            pauseAd.collectAsStateWithLifecycle().value == null
        } else {
            true
        }
    } == true
