/*
 * Draws the player controls overlay, hides it after a period without interaction, handles back
 * presses, and shows a language selector on top when asked. AutoHide times the hide from
 * lastInteraction and autoHideDelayMs. ShowOverlayWithTouch wraps PlayerControls and reports
 * visibility changes through onControlsVisibleChange, always with false as the second argument. A
 * local keepControlsVisible flag, set by the overlay, can keep the controls drawn after the parent
 * has marked them hidden. Language tracks are collected from the player, and the selector is
 * composed only when its flag is set and the tracks are non-null.
 */
package se.tv4.nordicplayer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.view.toSubtitleSizeType

/**
 * Player controls overlay that hides itself after inactivity, plus the language
 * selector while it is open.
 */
@Composable
internal fun AutoHidingPlayerControls(
    player: Player,
    lastInteraction: Long?,
    autoHideDelayMs: Long,
    onBack: () -> Unit,
    onControlsVisibleChange: (Boolean, Boolean) -> Unit,
    controlsVisible: Boolean,
    interactionEnabled: Boolean,
    useCustomBack: Boolean,
    type: UiType,
    controlsOffset: Offset,
    controlsSize: IntSize,
    onCustomBack: (() -> Unit)?,
    languageSelectorVisible: Boolean,
    onLanguageSelectorVisibleChange: (Boolean) -> Unit,
    onUserInteraction: (Boolean) -> Unit,
    onControlsBack: () -> Unit,
    overrides: Overrides,
    focus: ControlsCaptureFocus?,
    captureFocusRequester: FocusRequester?,
    modifier: Modifier = Modifier,
) {
    // The hide action is remembered per controlsVisible value, so it only reports hiding while the
    // controls are shown; once they are hidden, the timer firing produces no callback.
    AutoHide(
        lastInteraction,
        autoHideDelayMs,
        remember(onControlsVisibleChange, controlsVisible) {
            {
                if (controlsVisible) {
                    onControlsVisibleChange(false, false)
                }
            }
        },
    )
    // Keeps the controls shown even when controlsVisible is false
    var keepControlsVisible by remember { mutableStateOf(false) }
    // Touch handling is enabled for every UiType except TV.
    val touchEnabled = type != UiType.TV
    val onVisibleChange =
        remember(onControlsVisibleChange) {
            { visible: Boolean -> onControlsVisibleChange(visible, false) }
        }
    // The overlay sets this flag, and PlayerControls receives controlsVisible ||
    // keepControlsVisible, so either flag being true keeps the controls on screen.
    val onKeepVisibleChange =
        remember {
            { keep: Boolean -> keepControlsVisible = keep }
        }
    ShowOverlayWithTouch(
        controlsVisible,
        interactionEnabled,
        onVisibleChange,
        onUserInteraction,
        onKeepVisibleChange,
        touchEnabled,
        onBack,
        modifier,
    ) {
        // The back handler is registered unless custom back is requested with no handler to call.
        // It is enabled only while the controls are visible. It calls onCustomBack in custom mode
        // and otherwise hides the controls.
        if (!useCustomBack || onCustomBack != null) {
            BackHandler(
                controlsVisible,
                remember(useCustomBack, onCustomBack, onControlsVisibleChange) {
                    {
                        if (useCustomBack) {
                            onCustomBack?.invoke()
                        } else {
                            onControlsVisibleChange(false, false)
                        }
                    }
                },
            )
        }
        val hideControls =
            remember(onControlsVisibleChange) {
                { onControlsVisibleChange(false, false) }
            }
        val showLanguageSelector =
            remember(onLanguageSelectorVisibleChange) {
                { onLanguageSelectorVisibleChange(true) }
            }
        PlayerControls(
            controlsVisible || keepControlsVisible,
            player,
            type,
            controlsOffset,
            controlsSize,
            hideControls,
            onCustomBack,
            showLanguageSelector,
            onControlsBack,
            onBack,
            overrides,
            focus,
            captureFocusRequester,
        )
    }
    // Tracks are collected only while the lifecycle is active. A null value keeps the selector off
    // screen even when languageSelectorVisible is true.
    val languageTracks = player.languageTracks.collectAsStateWithLifecycle().value
    if (languageSelectorVisible && languageTracks != null) {
        // A null audio choice is ignored, so the current audio track stays selected.
        val onAudioSelected =
            remember(player, onLanguageSelectorVisibleChange) {
                { track: LanguageTrack? -> if (track != null) player.selectAudioLanguage(track) }
            }
        // Unlike audio, a null subtitle choice is not skipped; it is passed on as a
        // default-constructed LanguageTrack.
        val onSubtitleSelected =
            remember(player, onLanguageSelectorVisibleChange) {
                { track: LanguageTrack? -> player.selectSubtitleLanguage(track ?: LanguageTrack()) }
            }
        val closeLanguageSelector =
            remember(onLanguageSelectorVisibleChange) {
                { onLanguageSelectorVisibleChange(false) }
            }
        // The subtitle size options come from the client's device type.
        LanguageSelector(
            player.clientConfig.deviceType.toSubtitleSizeType(),
            languageTracks,
            type,
            onAudioSelected,
            onSubtitleSelected,
            remember(player) {
                { size: SubtitleSize -> player.selectSubtitleSize(size) }
            },
            closeLanguageSelector,
            true,
            Modifier.fillMaxSize(),
        )
    }
}
