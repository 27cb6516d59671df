package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.video.SkippableMarker
import se.tv4.nordicplayer.video.SkippableMarkerType
import se.tv4.nordicplayer.video.ms

@Composable
fun BoxScope.SkippableMarkerButton(
    offset: Offset,
    size: IntSize,
    parentOffset: Offset,
    player: Player,
    controlsVisible: Boolean,
    visibilityChanged: (Boolean) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val isTv = LocalUiType.current == UiType.TV
    val x = with(LocalDensity.current) { (offset.x - parentOffset.x).toDp() }
    val y = with(LocalDensity.current) { (offset.y - parentOffset.y).toDp() }
    val height = with(LocalDensity.current) { size.height.toDp() }
    Box(
        modifier = modifier
            .padding(start = x.coerceAtLeast(0.dp), top = y.coerceAtLeast(0.dp))
            .align(Alignment.TopStart)
            .fillMaxWidth()
            .height(height),
    ) {
        SkippableMarkerButton(
            player = player,
            controlsVisible = controlsVisible,
            visibilityChanged = visibilityChanged,
            focusRequester = focusRequester,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    horizontal = if (isPortrait()) 16.dp else 48.dp,
                    vertical = if (isPortrait()) 16.dp else (if (isTv) 48.dp else 32.dp),
                ),
        )
    }
}

@Composable
fun SkippableMarkerButton(
    player: Player,
    controlsVisible: Boolean,
    visibilityChanged: (Boolean) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val activeMarker = player.activeSkippableMarker.collectAsStateWithLifecycle().value
    val playbackPosition = player.playbackPosition.collectAsStateWithLifecycle().value
    val playbackPositionMs =
        playbackPosition?.ms

    var shouldShowButton by remember { mutableStateOf(false) }

    val text = activeMarker?.toText()

    LaunchedEffect(activeMarker, playbackPositionMs) {
        val newShouldShowButton =
            activeMarker?.shouldShow(playbackPositionMs, controlsVisible) ?: false
        if (newShouldShowButton != shouldShowButton) {
            shouldShowButton = newShouldShowButton
            visibilityChanged(shouldShowButton)
        }
    }

    if (shouldShowButton && text != null) {
        val onClick = remember(player) {
            {
                player.skipActiveMarker()
            }
        }

        SkippableMarkerButton(
            text = text,
            onClick = onClick,
            modifier = modifier.focusRequester(focusRequester),
        )

        val isTv = LocalUiType.current == UiType.TV
        if (isTv && !controlsVisible) {
            LaunchedEffect(activeMarker) {
                focusRequester.requestFocus()
            }
        }
    } else {
        Spacer(Modifier.focusRequester(focusRequester))
    }
}

@Composable
fun SkippableMarkerButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FocusableFilledTextButton(
        onClick,
        modifier,
        type = ButtonType.Dark,
    ) {
        Text(text = text, style = MaterialTheme.typography.labelLarge)
    }
}

@Preview
@Composable
fun PreviewSkipSectionButton() {
    SkippableMarkerButton(text = "Hoppa över intro", onClick = {})
}

@Composable
private fun SkippableMarker.toText(): String =
    when (type) {
        SkippableMarkerType.Recap -> stringResource(id = R.string.skip_recap)
        SkippableMarkerType.Intro -> stringResource(id = R.string.skip_intro)
    }

private const val STARTUP_DELAY_MS: Int = 1_000
private const val AUTO_HIDE_DELAY_MS: Int = 10_000
private const val MINIMUM_DURATION_MS: Int = 10_000

/**
 * The button is shown only for long enough markers, after a short delay into the marker,
 * and after the auto hide delay only while the player controls are visible.
 */
fun SkippableMarker.shouldShow(playbackPositionMs: Long?, isControlsVisible: Boolean): Boolean {
    val markerStartMs = startTime.ms
    val markerDurationMs = duration.ms

    if (playbackPositionMs == null) return false
    if (markerDurationMs < MINIMUM_DURATION_MS) return false
    val markerRangeMs = markerStartMs..(markerDurationMs + markerStartMs)
    if (playbackPositionMs !in markerRangeMs) return false
    val timeSinceStart = playbackPositionMs - markerStartMs
    if (timeSinceStart < STARTUP_DELAY_MS) return false
    if (timeSinceStart <= AUTO_HIDE_DELAY_MS) return true
    if (isControlsVisible) return true
    return false
}
