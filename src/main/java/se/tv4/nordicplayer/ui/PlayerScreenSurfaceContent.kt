/*
 * Builds the player screen body by stacking the video area, controls, ad layers, the skip-marker
 * button and a message in one Box, all driven by player flows collected with lifecycle awareness.
 * The video area's controls layer writes its root offset and size into state, and the ad layers
 * and skip button later use that state for placement. All visibility changes go through one lambda
 * that merges the requested visibility with the forced-show (casting) and forced-hide conditions.
 * Keys come from the custom event flow when one is given, otherwise from the onKeyEvent handler,
 * and state changes made during composition are deferred to SideEffect.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.state.PlaybackState
import se.tv4.nordicplayer.util.whenTrue

/**
 * Body of the player screen: the video area, the auto-hiding controls, ads, the skippable marker
 * button and stream restriction messages, stacked in a single [Box].
 */
@Composable
internal fun PlayerScreenSurfaceContent(
    modifier: Modifier,
    keepScreenOn: Boolean,
    player: Player,
    onClose: (() -> Unit)?,
    videoModifier: Modifier,
    type: UiType,
    content: CustomContent?,
    overlayContent: (@Composable () -> Unit)?,
    onLayoutChanged: ((LayoutCoordinates) -> Unit)?,
    hideUi: Boolean,
    onControlsVisibilityChanged: ((Boolean) -> Unit)?,
    controlsShownOnce: MutableState<Boolean>,
    showControlsOnStart: Boolean,
    customKeyEvents: Flow<CustomKeyEvent>?,
    isFullscreen: Boolean,
    handleKeyEvents: Boolean,
    seekPosition: Long?,
    overrides: Overrides,
) {
    // The effect is keyed on the view, so when keepScreenOn turns false it leaves composition and
    // onDispose clears the flag it set.
    if (keepScreenOn) {
        val view = LocalView.current
        DisposableEffect(view) {
            view.keepScreenOn = true
            onDispose { view.keepScreenOn = false }
        }
    }
    Box(modifier = modifier) {
        // Set by the controls through the callback passed near the end of the
        // AutoHidingPlayerControls call, and it forces landscapeFullscreen on in VideoArea.
        var videoAreaVisibilityEnabled by remember { mutableStateOf(false) }
        var videoOffset by remember { mutableStateOf(Offset.Zero) }
        // Zero until the first layout pass, and the ad layers below treat a zero size as "not yet
        // measured".
        var videoSize by remember { mutableStateOf(IntSize.Zero) }
        val isRenderingVideo by player.isRenderingVideo.collectAsStateWithLifecycle()
        val isSwitchingStream by player.isSwitchingStream
            .collectAsStateWithLifecycle()
        val playbackState by player.playbackState
            .collectAsStateWithLifecycle()
        val finalState =
            playbackState == PlaybackState.FINISHED
        // SideEffect runs after every composition that sees CLOSED, so onClose can be called more
        // than once while the state stays CLOSED.
        if (playbackState == PlaybackState.CLOSED && onClose != null) SideEffect { onClose() }
        val hasFirstFrame = isRenderingVideo && !player.isCasting
        VideoArea(
            player = player,
            uiType = type,
            videoAreaRestart = hasFirstFrame,
            landscapeFullscreen = isFullscreen || videoAreaVisibilityEnabled,
            modifier = Modifier.fillMaxSize(),
            controlsModifier = videoModifier
                .onGloballyPositioned { coordinates ->
                    videoOffset = coordinates.positionInRoot()
                    // positionInRoot gives pixels, which are converted to dp where the ad layers
                    // are placed.
                    videoSize = coordinates.size
                },
            customContent = content,
            controlOverlay = overlayContent,
            onSize = onLayoutChanged,
        )
        var controlsVisible by remember { mutableStateOf(false) }
        var showExpandedControls by remember { mutableStateOf(false) }
        // Wall-clock milliseconds of the last interaction, which AutoHidingPlayerControls receives
        // to time its auto-hide; 0 means no interaction yet.
        var controlsLastInteractionTime by remember { mutableLongStateOf(0L) }
        // True when hideUi is set, when custom content is present, or when the player is neither
        // rendering, switching stream nor finished; for example, with hideUi false, content null
        // and all three flags false, the inner expression is false and the controls are hidden.
        val shouldHideControls =
            !(!hideUi && (isRenderingVideo || isSwitchingStream || finalState) && content == null)
        val talkBackEnabled by rememberTalkBackEnabled()
        // While casting, the controls are kept on screen
        val keepControlsVisible = !shouldHideControls && player.isCasting
        // Reset to null whenever the controls are hidden or the skip button takes focus.
        var controlsCaptureFocus by remember { mutableStateOf<ControlsCaptureFocus?>(null) }
        // Shared by the controls, which get it only while requestInitialControlFocus is true, and
        // by the skip-marker button.
        val initialControlFocus = remember { FocusRequester() }
        var requestInitialControlFocus by remember { mutableStateOf(false) }
        val isTv = type == UiType.TV
        TalkbackShowingControls(controlsVisible)
        player.TalkBackCurrentPositionAfterSeek()
        // For example, with keepControlsVisible true, a request to hide still yields show = true.
        // The callback fires only on a real change, and hiding also collapses the expanded
        // controls. requestInitialControlFocus is recomputed on every call, so any call that is
        // not a TV user action with DEFAULT focus clears it.
        val setControlsVisible: (Boolean, Boolean, ControlsFocus) -> Unit = { visible, userAction, controlFocus ->
            val show = keepControlsVisible || (visible && !shouldHideControls)
            if (controlsVisible != show) {
                controlsVisible = show
                onControlsVisibilityChanged?.invoke(show)
            }
            if (!show) {
                showExpandedControls = false
                controlsCaptureFocus = null
            }
            requestInitialControlFocus = isTv && show && userAction && controlFocus == ControlsFocus.DEFAULT
        }
        // Stamps the interaction time before applying visibility, so each call restarts the
        // auto-hide timer.
        val showControls: (Boolean, Boolean) -> Unit = { visible, userAction ->
            controlsLastInteractionTime = System.currentTimeMillis()
            setControlsVisible(visible, userAction, ControlsFocus.DEFAULT)
        }
        // Show the controls once when playback becomes visible
        if (!controlsShownOnce.value && !shouldHideControls) {
            // The flag is marked even when showControlsOnStart is false, so the start-up show is
            // tried once per hoisted state rather than once per composition.
            SideEffect {
                showControls(showControlsOnStart, true)
                controlsShownOnce.value = true
            }
        }
        // keepControlsVisible already implies !shouldHideControls, so at most one branch applies;
        // a hide request made while casting is turned back into a show.
        if (keepControlsVisible && !controlsVisible) {
            SideEffect { setControlsVisible(true, true, ControlsFocus.DEFAULT) }
        } else if (shouldHideControls) {
            SideEffect { setControlsVisible(false, true, ControlsFocus.DEFAULT) }
        }
        // String resource id of the message to show, null meaning none; it is set by disabled key
        // actions and by blocked scrubbing, and cleared on dismissal.
        var streamMessageRes by remember { mutableStateOf<Int?>(null) }
        if (customKeyEvents != null) {
            // When a flow is supplied, it handles all keys and the onKeyEvent handler below passes
            // everything on. Its show callback only reveals hidden controls and does not stamp the
            // time, while hideControls toggles the current visibility.
            HandleCustomKeyEvents(
                player = player,
                controlsVisible = controlsVisible,
                customKeyEvents = customKeyEvents,
                showControls = { controlFocus ->
                    if (!controlsVisible) setControlsVisible(true, true, controlFocus)
                },
                resetLastInteractionTime = {
                    controlsLastInteractionTime = System.currentTimeMillis()
                },
                closePlayer = onClose,
                hideControls = { showControls(!controlsVisible, true) },
                onDisabledKeyActionMessage = { streamMessageRes = it },
            )
        }
        // Root position of the controls Box, which SkippableMarkerButton receives alongside the
        // video offset.
        var skipMarkerOffset by remember { mutableStateOf(Offset.Zero) }
        Box(
            modifier = Modifier
                .onGloballyPositioned { skipMarkerOffset = it.positionInRoot() }
                .fillMaxWidth()
                .onKeyEvent { keyEvent ->
                    when {
                        // This case is checked first, so a custom key flow fully disables the
                        // built-in Back handling.
                        !handleKeyEvents || customKeyEvents != null -> false
                        // Only KeyUp is handled, so one Back press closes once instead of acting
                        // on both down and up.
                        keyEvent.type != KeyEventType.KeyUp -> false
                        keyEvent.key == Key.Back && onClose != null -> {
                            onClose()
                            true
                        }
                        else -> false
                    }
                }
        ) {
            // With TalkBack the hidden controls are reachable through an explicit button
            if (!hideUi && talkBackEnabled && !controlsVisible && content == null) {
                TextButton(
                    onClick = { showControls(true, true) },
                    modifier = Modifier
                        .padding(16.dp)
                        .focusable(true)
                        .align(Alignment.BottomStart),
                ) {
                    Text("Show controls")
                }
            }
            // With TalkBack, focus moving into the controls counts as an interaction, so they do
            // not auto-hide while being navigated.
            val controlsModifier = Modifier
                .whenTrue(talkBackEnabled) {
                    onFocusChanged {
                        if (it.hasFocus) controlsLastInteractionTime =
                            System.currentTimeMillis()
                    }
                }
            // The seek position is withheld while casting keeps the controls on screen.
            AutoHidingPlayerControls(
                player,
                if (!keepControlsVisible) seekPosition else null,
                controlsLastInteractionTime,
                { controlsLastInteractionTime = System.currentTimeMillis() },
                showControls,
                controlsVisible,
                content == null,
                keepControlsVisible,
                type,
                videoOffset,
                videoSize,
                onClose,
                showExpandedControls,
                { expanded ->
                    showExpandedControls = expanded
                    // Re-applying the current visibility only refreshes the interaction time, and
                    // userAction false means no initial focus request follows.
                    showControls(controlsVisible, false)
                },
                { videoAreaVisibilityEnabled = it },
                { streamMessageRes = R.string.player__scrubbing_disabled__message },
                overrides,
                controlsCaptureFocus,
                if (requestInitialControlFocus) initialControlFocus else null,
                controlsModifier,
            )
        }
        // Ad layers wait until the video has been measured, and they are skipped entirely when the
        // UI is hidden.
        if (videoSize != IntSize.Zero && !hideUi) {
            with(LocalDensity.current) {
                // Root-relative pixels are used as padding inside this Box, so the layer covers
                // the video rectangle when the Box starts at the root origin.
                val videoAreaModifier = Modifier
                    .absolutePadding(
                        left = videoOffset.x.toDp(),
                        top = videoOffset.y.toDp()
                    )
                    .size(
                        width = videoSize.width.toDp(),
                        height = videoSize.height.toDp()
                    )
                VideoAd(player, videoAreaModifier)
                // Same rectangle as VideoAd, and being drawn later in the Box it sits on top of
                // the ad.
                AdControls(player, videoAreaModifier)
            }
        }
        // The skip button is not shown while a pause ad is present.
        val pauseAd by player.pauseAd.collectAsStateWithLifecycle()
        if (!hideUi && pauseAd == null) {
            SkippableMarkerButton(
                videoOffset,
                videoSize,
                skipMarkerOffset,
                player,
                controlsVisible,
                { focused ->
                    if (isTv && focused && !controlsVisible) {
                        // On TV, focus landing on the skip button while the controls are hidden
                        // reveals them. userAction is false, so the controls do not pull focus
                        // away from the button.
                        controlsCaptureFocus = null
                        setControlsVisible(true, false, ControlsFocus.DEFAULT)
                    }
                },
                initialControlFocus,
                Modifier
                    .whenTrue(isTv && controlsVisible) {
                        // Any key on the button while the controls are visible re-requests initial
                        // control focus without stamping the time; returning false lets the event
                        // keep propagating.
                        onKeyEvent {
                            setControlsVisible(true, true, ControlsFocus.DEFAULT)
                            false
                        }
                    }
            )
        }
        // Custom content is drawn only outside portrait.
        if (!isPortrait()) content?.content?.invoke()
        // The id is resolved to text on each composition, and the message's dismiss callback
        // clears the id.
        val messageRes = streamMessageRes?.let { stringResource(it) }
        StreamRestrictionMessage(
            messageRes,
            Modifier.align(Alignment.Center),
            { streamMessageRes = null },
        )
    }
}
