package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.player.SeekPoint
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.ui.tv.ButtonsCaptureFocus
import se.tv4.nordicplayer.ui.tv.ButtonsFocus
import se.tv4.nordicplayer.video.VideoPlayback

open class Overrides {

    /**
     * Composable for displaying video metadata.
     * This default implementation uses [VodMetadata] to show basic video information.
     * Can be overridden.
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    open fun ColumnScope.MetadataDisplay(videoPlayback: VideoPlayback) = VodMetadata(videoPlayback.video)

    /**
     * Composable for the top action buttons in the player UI.
     * By default shows a close button if [onClose] is provided.
     * Can be overridden to customize top bar actions.
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    open fun RowScope.TopButtons(onClose: (() -> Unit)?) {
        onClose?.let {
            ClosePlayerButton(it)
        }
    }

    /**
     * Composable for the bottom control buttons in the player UI.
     * Manages seeking, language selection and jumping to live.
     * Handles button focus management for TV remote control navigation.
     * Can be overridden to customize control button layout or behavior.
     *
     * @param player The video player instance
     * @param tracks Available language tracks
     * @param focus Current focus state for TV navigation
     * @param selectLanguage Callback to show language selection
     * @param hideControls Callback to hide player controls
     * @param resetLastInteractionTime Callback to reset auto-hide timer
     * @param showRewind Not used by this implementation
     * @param hideLanguage Whether to hide the language button
     * @param showSeekBack Together with [showSeekForward], whether to show the seek to start button
     * @param showSeekForward Together with [showSeekBack], whether to show the seek to start button
     * @param showLive Whether to show the jump to live button
     * @param isLive Whether currently playing live stream
     * @param centerRequester Focus requester for center button
     * @param leftRequester Focus requester for left button
     * @param rightRequester Focus requester for right button
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    open fun RowScope.BottomButtons(
        player: Player,
        tracks: LanguageTracks?,
        focus: ButtonsCaptureFocus?,
        selectLanguage: () -> Unit,
        hideControls: () -> Unit,
        resetLastInteractionTime: () -> Unit,
        showRewind: Boolean,
        hideLanguage: Boolean,
        showSeekBack: Boolean,
        showSeekForward: Boolean,
        showLive: Boolean,
        isLive: Boolean,
        centerRequester: FocusRequester?,
        leftRequester: FocusRequester?,
        rightRequester: FocusRequester?,
    ) {
        // Language is offered only when tracks exist and it is not explicitly hidden.
        val showLanguage = tracks != null && !hideLanguage
        var selectedTracks by remember { mutableStateOf(false) }
        val talkBack by rememberTalkBackEnabled()
        // Remembered so the same three requesters stay attached to their buttons and to focusOrder
        // across recompositions.
        val (seekStartRequester, languageRequester, seekLiveRequester) = remember { FocusRequester.createRefs() }
        // A requester is null when its button is not shown, so FocusItemList and the fallback
        // chains skip it.
        val seekStartRequesterOrNull = if (showSeekBack || showSeekForward) seekStartRequester else null
        val seekLiveRequesterOrNull = if (showLive) seekLiveRequester else null
        val languageRequesterOrNull = if (showLanguage) languageRequester else null
        val focusOrder = FocusItemList(
            leftRequester,
            seekStartRequesterOrNull,
            languageRequesterOrNull,
            seekLiveRequesterOrNull,
            rightRequester,
        )

        if (showSeekBack || showSeekForward) {
            // Shown when either seek direction is enabled; text labels are dropped while TalkBack
            // is on.
            SeekToStartButton(
                onClick = {
                    resetLastInteractionTime()
                    player.seek(SeekPoint.START)
                },
                modifier = Modifier
                    .focusRequester(seekStartRequester)
                    .focusProperties { with(focusOrder) { applyFor(seekStartRequester, centerRequester) } },
                showLabel = !talkBack,
            )
            // Move focus away from the language button once it is hidden while focused
            if (!showLanguage && selectedTracks) {
                selectedTracks = false
                SideEffect {
                    seekStartRequester.requestFocus()
                }
            }
        }

        // Always composed, even when hidden: alpha 0 keeps its space in the row, and its null
        // entry in focusOrder keeps it out of focus navigation.
        LanguageButton(
            onClick = {
                resetLastInteractionTime()
                if (showLanguage) {
                    selectLanguage()
                }
            },
            languageTracks = tracks,
            modifier = Modifier
                .focusRequester(languageRequester)
                .focusProperties { with(focusOrder) { applyFor(languageRequester, centerRequester) } }
                .onFocusChanged {
                    // Tracks whether the language button holds focus, for the hand-off above.
                    selectedTracks = it.isFocused
                }.alpha(
                    alpha = if (showLanguage) 1f else 0f,
                ),
        )

        if (showLive) {
            SeekToLiveButton(
                enabled = !isLive,
                onClick = {
                    resetLastInteractionTime()
                    player.seek(SeekPoint.LIVE)
                },
                modifier = Modifier
                    .focusRequester(seekLiveRequester)
                    .focusProperties { with(focusOrder) { applyFor(seekLiveRequester, centerRequester) } },
                showLabel = !talkBack,
            )
        }

        // Remembers the last handled focus index so focus is requested only when the index
        // changes, not on every recomposition. It is updated inside the SideEffect, so it changes
        // only once the composition is applied.
        var lastIndex by remember { mutableStateOf<Int?>(null) }
        val index = focus?.index
        if (index != lastIndex) {
            SideEffect {
                lastIndex = index
                // A left request falls back from seek-to-start to language to leftRequester. A
                // right request falls back from live to language, then also to leftRequester, not
                // rightRequester.
                val focusRequester = when (focus?.buttonsFocus) {
                    ButtonsFocus.LEFT_BUTTON ->
                        seekStartRequesterOrNull ?: languageRequesterOrNull ?: leftRequester

                    ButtonsFocus.RIGHT_BUTTON ->
                        seekLiveRequesterOrNull ?: languageRequesterOrNull ?: leftRequester

                    else -> languageRequesterOrNull ?: seekStartRequesterOrNull ?: leftRequester
                }
                // When no target is available, the controls are hidden instead of leaving focus
                // nowhere.
                if (focusRequester != null) {
                    focusRequester.requestFocus()
                } else {
                    hideControls()
                }
            }
        }
    }
}
