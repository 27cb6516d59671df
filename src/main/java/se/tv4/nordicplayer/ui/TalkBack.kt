/*
 * Announces player state changes to TalkBack from Compose and formats durations as spoken text.
 * rememberTalkBackEnabled turns the AccessibilityManager's touch-exploration callbacks into a
 * Compose State. The announcer composables read that state and call announceForAccessibility
 * inside a LaunchedEffect keyed on the announced value, so each change is spoken once rather than
 * on every recomposition. The Duration and Context helpers build localized strings from resources
 * for position and skip announcements.
 */
package se.tv4.nordicplayer.ui

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.state.PlaybackState
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun rememberTalkBackEnabled(): State<Boolean> {
    val context = LocalContext.current
    // Has no keys, so the service is looked up once for as long as this call site stays in
    // composition.
    val accessibilityManager = remember {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    }
    val isTalkBackEnabled = remember {
        // Seeds the state from both flags; afterwards only the listener updates it.
        mutableStateOf(accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled)
    }
    // Keyed on the manager, so the listener is registered once and removed when the caller leaves
    // composition.
    DisposableEffect(accessibilityManager) {
        val listener =
            AccessibilityManager.TouchExplorationStateChangeListener { isEnabled ->
                isTalkBackEnabled.value =
                    accessibilityManager.isEnabled && isEnabled
            }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        onDispose {
            accessibilityManager.removeTouchExplorationStateChangeListener(listener)
        }
    }
    return isTalkBackEnabled
}

@Composable
internal fun TalkBackPlayingPause(isPaused: State<Boolean>) {
    val isTalkBackEnabled by rememberTalkBackEnabled()
    // Returning before LaunchedEffect means nothing is announced while TalkBack is off. When it
    // turns on, the effect enters composition and speaks the current state once.
    if (!isTalkBackEnabled) {
        return
    }

    val view = LocalView.current
    val talkbackIsPaused =
        stringResource(R.string.player__a11y__announcement_paused)
    val talkbackIsPlaying =
        stringResource(R.string.player__a11y__announcement_playing)

    LaunchedEffect(isPaused.value) {
        view.announceForAccessibility(
            if (isPaused.value) talkbackIsPaused else talkbackIsPlaying
        )
    }
}

@Composable
internal fun TalkbackShowingControls(controlsVisible: Boolean) {
    val talkbackOn by rememberTalkBackEnabled()
    val view = LocalView.current

    val showingControlsContentDescription =
        stringResource(R.string.player__a11y__announcement_showing_controls)
    val hidingControlsContentDescription =
        stringResource(R.string.player__a11y__announcement_hiding_controls)

    // Unlike the pause announcer, this stays composed and also keys on talkbackOn, so enabling
    // TalkBack re-announces the current visibility.
    LaunchedEffect(controlsVisible, talkbackOn) {
        if (talkbackOn) {
            view.announceForAccessibility(
                if (controlsVisible) showingControlsContentDescription else hidingControlsContentDescription
            )
        }
    }
}

@Composable
internal fun Player.TalkBackCurrentPositionAfterSeek() {
    val talkbackOn by rememberTalkBackEnabled()
    val context = LocalContext.current
    val view = LocalView.current
    val playbackStateValue by playbackState.collectAsStateWithLifecycle()
    val isSeekingValue by isSeeking.collectAsStateWithLifecycle()
    LaunchedEffect(talkbackOn, isSeekingValue,
        playbackStateValue
    ) {
        // if talkback is enabled, and if we are buffering and just seeked (e.g. playbackState is BUFFERING, and isSeeking was true)
        if (talkbackOn && playbackStateValue == PlaybackState.BUFFERING && isSeekingValue) {
            // A null position skips the announcement.
            playbackPosition
                .value?.let { currentPosition ->
                view.announceForAccessibility(currentPosition.value.toTalkBackContentDescription(context))
            }
        }
    }
}

/**
 * The amount is truncated to whole seconds for the format argument, so 10.9 seconds is spoken as
 * 10.
 */
internal fun Context.contentDescriptionScrubAmount(
    backward: Boolean,
    amount: Duration,
) = getString(
    if (backward) {
        R.string.player__a11y__announcement_skipping_back
    } else {
        R.string.player__a11y__announcement_skipping_ahead
    },
    amount.inWholeSeconds,
)

internal fun Duration.toTalkBackContentDescription(context: Context): String {
    val hours = inWholeHours
    // Each unit subtracts the larger units already taken. For 3725 seconds, hours is 1, minutes is
    // 2 and seconds is 5.
    val minutes = (this - hours.toDuration(DurationUnit.HOURS)).inWholeMinutes
    val seconds = (this - hours.toDuration(DurationUnit.HOURS) - minutes.toDuration(DurationUnit.MINUTES)).inWholeSeconds
    // Zero parts are dropped, so 60 seconds yields only the minutes string. A duration under one
    // second yields an empty string.
    return listOfNotNull(
        hours.takeIf { it > 0 }?.let {
            context.getString(
                R.string.player__a11y__announcement_hours,
                hours,
            )
        },
        minutes.takeIf { it > 0 }?.let {
            context.getString(
                R.string.player__a11y__announcement_minutes,
                minutes,
            )
        },
        seconds.takeIf { it > 0 }?.let {
            context.getString(
                R.string.player__a11y__announcement_seconds,
                seconds,
            )
        },
    ).joinToString(" ")
}
