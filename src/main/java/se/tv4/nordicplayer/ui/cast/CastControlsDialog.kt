/*
 * Renders a dialog for controlling playback on a cast device. The overload that takes a
 * CastProvider collects the provider's flows as lifecycle-aware state and closes the dialog when
 * no device is connected. It then passes plain values and callbacks to a stateless overload, which
 * draws a header, video info, a volume slider and a disconnect button. User input is kept in local
 * pending state so the controls react at once. Volume changes reach the provider only after the
 * slider has rested for 500 ms, while play/pause is forwarded immediately.
 */
package se.tv4.nordicplayer.ui.cast

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import kotlinx.coroutines.delay
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.cast.CastConnectionState
import se.tv4.nordicplayer.player.cast.CastDevice
import se.tv4.nordicplayer.player.cast.CastProvider
import se.tv4.nordicplayer.ui.ClosePlayerButton
import se.tv4.nordicplayer.ui.PlayButton
import se.tv4.nordicplayer.ui.createTestCastDevices
import se.tv4.nordicplayer.ui.createTestVideo
import se.tv4.nordicplayer.ui.playerTypography
import se.tv4.nordicplayer.video.Video

/**
 * [AlertDialog] that shows controls for a media cast device including info about the casted
 * media and the possibility to control pause/play and sound volume.
 *
 * Automatically updates the casting information using [castProvider], but displays the
 * screen using the incoming [fontFamily].
 */
@Composable
public fun CastControlsDialog(
    castProvider: CastProvider,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
    close: () -> Unit,
) {
    val castingDevice by castProvider.castingDevice.collectAsStateWithLifecycle()
    val connectionState by castProvider.connectionState.collectAsStateWithLifecycle()

    // With no device or no established connection there is nothing to control. Close is requested
    // from a SideEffect so the callback runs after this composition is applied rather than during
    // it, and the early return skips every flow collection below.
    if (castingDevice == null || connectionState != CastConnectionState.CONNECTED) {
        SideEffect { close() }
        return
    }

    val casted by castProvider.castedVideo.collectAsStateWithLifecycle()
    val volume by castProvider.soundVolume.collectAsStateWithLifecycle()
    // Holds the slider position the user chose but the provider may not have applied yet. While it
    // is non-null it is shown instead of the provider's volume, so the thumb does not jump back
    // during the debounce.
    val pendingVolume = remember { mutableStateOf<Float?>(null) }
    val playing by castProvider.isPaused.collectAsStateWithLifecycle()
    val canSeek by castProvider.canSeek.collectAsStateWithLifecycle()
    // Keyed on the provider's value, so any new playing state from the provider recreates this
    // holder as null and the provider's state is shown again. Until then, the optimistic value set
    // by the button wins.
    val pendingPlaying = remember(playing) { mutableStateOf<Boolean?>(null) }

    // The LaunchedEffect is keyed on the pending value, so each slider move cancels the previous
    // coroutine and starts a new delay. Dragging through 0.3, 0.5 and 0.6 within 500 ms sends only
    // 0.6 to the provider.
    pendingVolume.value?.let {
        LaunchedEffect(it) {
            delay(500) // Only trigger set if the slider has not moved for the last 500 ms
            castProvider.setSoundVolume(it)
        }
    }

    // The non-null assertion on castingDevice relies on the early return above. Disconnect also
    // closes the dialog itself instead of waiting for the connection state to change.
    CastControlsDialog(
        castingDevice = castingDevice!!,
        video = casted,
        soundVolume = pendingVolume.value ?: volume,
        isPaused = pendingPlaying.value ?: playing,
        canSeek = canSeek,
        changeSoundVolume = { pendingVolume.value = it },
        setPaused = {
            pendingPlaying.value = it
            (if (it) castProvider::pause else castProvider::play)()
        },
        disconnect = { castProvider.disconnect(true); close() },
        close = close,
        fontFamily = fontFamily,
        modifier = modifier,
    )
}

/**
 * Stateless form of the dialog: it draws only what it is given and reports every interaction
 * through the callbacks, which also makes it usable from the preview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun CastControlsDialog(
    castingDevice: CastDevice,
    video: Video?,
    soundVolume: Float?,
    isPaused: Boolean,
    canSeek: Boolean,
    changeSoundVolume: (Float) -> Unit,
    setPaused: (Boolean) -> Unit,
    disconnect: () -> Unit,
    close: () -> Unit,
    fontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    // Forces a dark color scheme and the player's typography for the injected font, whatever theme
    // surrounds the dialog.
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = playerTypography(fontFamily),
    ) {
        AlertDialog(
            onDismissRequest = close,
            modifier = modifier,
        ) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column {
                    CastHeader(castingDevice, video, close)
                    // The video row appears only when something is being cast, and the volume row
                    // only when a volume is known. The disconnect button is always shown.
                    video?.let {
                        CastVideoDisplay(it, isPaused, canSeek, setPaused)
                    }
                    soundVolume?.let {
                        CastSoundControl(it, changeSoundVolume)
                    }
                    TextButton(onClick = disconnect) {
                        Text(text = "Disconnect")
                    }
                }
            }
        }
    }
}

/**
 * Shows the device name next to a close button, followed by the video artwork when an image URL
 * exists.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun CastHeader(
    device: CastDevice,
    video: Video?,
    close: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = device.name,
            modifier = Modifier.padding(16.dp).weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        ClosePlayerButton(close)
    }

    video?.imageUrl?.let {
        // Sized to full width at a 16:9 aspect ratio, so the space is reserved from the width
        // alone before Glide finishes loading.
        GlideImage(
            model = it,
            contentDescription = null,
            modifier = Modifier.aspectRatio(16 / 9f).fillMaxWidth(),
        )
    }
}

/**
 * Title and optional description are each clipped to one line with an ellipsis. The column takes
 * the remaining width so the play button keeps its place at the end.
 */
@Composable
private fun CastVideoDisplay(
    video: Video,
    isPaused: Boolean,
    canSeek: Boolean,
    setPaused: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = video.title,
                modifier = Modifier.padding(horizontal = 8.dp).padding(top = 8.dp, bottom = 2.dp),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            video.description?.let { text ->
                Text(
                    text = text,
                    modifier = Modifier
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .alpha(0.6F),
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The pause/play control is shown only when the cast session reports it can seek.
        if (canSeek) {
            PlayButton(
                isPaused,
                setPaused,
            )
        }
    }
}

/**
 * A volume row with an icon and a slider that fills the remaining width.
 */
@Composable
private fun CastSoundControl(soundVolume: Float, changeSoundVolume: (Float) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ng_ic_volume_sound),
            contentDescription = null,
        )
        // Uses the Slider's default range of 0 to 1. Every drag step is reported through
        // changeSoundVolume, and the stateful overload debounces those steps.
        Slider(
            value = soundVolume,
            onValueChange = changeSoundVolume,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = colorResource(id = R.color.timeline_played),
                inactiveTrackColor = colorResource(id = R.color.timeline_unplayed),
            ),
        )
    }
}

/**
 * Preview with fixed values. It takes the first connected test device, and first throws if none of
 * the test devices is connected.
 */
@Preview
@Composable
internal fun PreviewCastControlsDialog() {
    CastControlsDialog(
        castingDevice = createTestCastDevices().first { it.isConnected },
        video = createTestVideo(),
        soundVolume = 0.7F,
        isPaused = false,
        canSeek = true,
        changeSoundVolume = {},
        setPaused = {},
        disconnect = {},
        close = {},
        fontFamily = FontFamily.SansSerif,
        modifier = Modifier.fillMaxWidth(),
    )
}
