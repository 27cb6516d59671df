package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.player.scrubBackward
import se.tv4.nordicplayer.player.scrubForward
import se.tv4.nordicplayer.ui.trickplay.TrickPlay
import se.tv4.nordicplayer.ui.tv.ButtonsCaptureFocus
import se.tv4.nordicplayer.ui.tv.ButtonsFocus

/**
 * The player controls that [AutoHidingPlayerControls] shows: the [Overrides.TopButtons], skip back, play/pause and
 * skip ahead, the [Overrides.MetadataDisplay], the [TimeBar] with trick play, and the [Overrides.BottomButtons].
 * In portrait they cover the video area at [videoOffset] and [videoSize]. On TV, [focus] moves the focus to the
 * controls it names, and [focusRequester] is the default control.
 */
@Composable
internal fun PlayerControls(
    visible: Boolean,
    player: Player,
    type: UiType?,
    videoOffset: Offset,
    videoSize: IntSize,
    hideControls: () -> Unit,
    onBack: (() -> Unit)?,
    selectLanguage: () -> Unit,
    onKeyScrubDisabled: () -> Unit,
    resetLastInteractionTime: () -> Unit,
    overrides: Overrides,
    focus: ControlsCaptureFocus?,
    focusRequester: FocusRequester?,
) {
    // Returns before collecting any flow, so hidden controls compose and observe nothing.
    if (!visible) return
    val video by player.video.collectAsStateWithLifecycle()
    val tracks by player.languageTracks.collectAsStateWithLifecycle()
    val isPaused by player.isPaused.collectAsStateWithLifecycle()
    val canPause by player.canPause.collectAsStateWithLifecycle()
    val isLive by player.isLive.collectAsStateWithLifecycle()
    val isAtLiveEdge by player.isAtLiveEdge.collectAsStateWithLifecycle()
    val canStartFromBeginning by player.canStartLiveFromBeginning.collectAsStateWithLifecycle()
    val canSeekToLive by player.canSeekToLive.collectAsStateWithLifecycle()
    // A plain call rather than a collected flow, so it is re-read only when this recomposes.
    val canSeek = player.shouldShowSeekControls()
    val isTv = type == UiType.TV
    val defaultRequester = remember { FocusRequester() }
    // The caller's requester, when given, goes on the play button so the caller can focus it.
    // Otherwise a local one is used.
    val playRequester = focusRequester ?: defaultRequester
    val seekRequester = remember { FocusRequester() }

    // In portrait the controls cover just the video rectangle. A zero size means it has not been
    // measured yet, so the full screen is used. Example: offset y 600 px at density 2 becomes 300
    // dp.
    val area = if (isPortrait() && videoSize != IntSize.Zero) {
        with(LocalDensity.current) {
            Modifier
                .offset(videoOffset.x.toDp(), videoOffset.y.toDp())
                .size(videoSize.width.toDp(), videoSize.height.toDp())
        }
    } else {
        Modifier.fillMaxSize()
    }
    Column(area, verticalArrangement = Arrangement.SpaceBetween) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            with(overrides) { TopButtons(onBack) }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canSeek) {
                FocusableTextButton({ resetLastInteractionTime(); player.scrubBackward() }) {
                    Icon(painterResource(R.drawable.oneui_icon_rewind_40x40), stringResource(R.string.player__a11y__label_skip_back))
                }
            }
            if (canPause) {
                PlayButton(
                    isPaused,
                    { paused -> resetLastInteractionTime(); if (paused) player.pause() else player.play() },
                    Modifier.focusRequester(playRequester),
                )
            }
            if (canSeek) {
                FocusableTextButton({ resetLastInteractionTime(); player.scrubForward() }) {
                    Icon(painterResource(R.drawable.oneui_icon_forward_40x40), stringResource(R.string.player__a11y__label_skip_ahead))
                }
            }
        }
        Column(Modifier.fillMaxWidth()) {
            video?.let { with(overrides) { MetadataDisplay(it.videoPlayback) } }
            val ongoingScrub = remember { mutableStateOf<OngoingScrub?>(null) }
            var anchor by remember { mutableStateOf(Offset.Zero) }
            // Records the root position of the trick-play box so the preview can be placed
            // relative to it.
            Box(Modifier.fillMaxWidth().onGloballyPositioned { anchor = it.positionInRoot() }) {
                TrickPlay(player, type ?: UiType.DEFAULT, ongoingScrub, anchor)
            }
            // A scrub in progress is stored for TrickPlay and cleared on scrub end. Each scrub
            // step also resets the interaction time.
            TimeBar(
                player = player,
                spacious = isTv,
                onScrub = {
                    resetLastInteractionTime()
                    ongoingScrub.value = it
                },
                onScrubEnd = { ongoingScrub.value = null },
                seekModifier = Modifier.focusRequester(seekRequester),
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                with(overrides) {
                    BottomButtons(
                        player = player,
                        tracks = tracks,
                        focus = focus?.toButtonsCaptureFocus(),
                        selectLanguage = selectLanguage,
                        hideControls = hideControls,
                        resetLastInteractionTime = resetLastInteractionTime,
                        showRewind = canSeek,
                        hideLanguage = false,
                        showSeekBack = isLive && canStartFromBeginning,
                        showSeekForward = false,
                        showLive = isLive && canSeekToLive,
                        isLive = isAtLiveEdge,
                        centerRequester = if (canPause) playRequester else null,
                        leftRequester = null,
                        rightRequester = null,
                    )
                }
            }
        }
    }
    // Keyed on the capture request. A new index reruns it even for the same target, and a target
    // is focused only if its control is composed.
    LaunchedEffect(focus) {
        when {
            focus?.controlsFocus == ControlsFocus.SEEK && canSeek -> seekRequester.requestFocus()
            focus?.controlsFocus == ControlsFocus.DEFAULT && canPause -> playRequester.requestFocus()
        }
    }
}

// The bottom buttons take the focus that names one of them
private fun ControlsCaptureFocus.toButtonsCaptureFocus() = when (controlsFocus) {
    // The index is carried over so the buttons see each request as new. SEEK and DEFAULT are
    // handled by the row above and map to null.
    ControlsFocus.RIGHT_BUTTON -> ButtonsCaptureFocus(index, ButtonsFocus.RIGHT_BUTTON)
    ControlsFocus.DEFAULT_BUTTON -> ButtonsCaptureFocus(index, ButtonsFocus.DEFAULT)
    else -> null
}
