/*
 * Draws a player's time bar: a seek bar with elapsed and remaining time, or a live indicator for
 * live content. TimeBar collects the player's seekability, position, duration and live flags as
 * lifecycle-aware state. It keeps the scrub in progress locally, so the shown time follows the
 * thumb instead of playback. It also picks a Scrubbing phase set from the video length and the
 * theme, then passes everything to a portrait (stacked column) or landscape (single row) layout.
 * Scrub callbacks go through wrappers that update the local scrub state before forwarding to the
 * caller's handlers.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.time.Duration.Companion.milliseconds
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.util.Scrubbing
import se.tv4.nordicplayer.util.timeMsToDisplayString
import se.tv4.nordicplayer.video.ms
import se.tv4.nordicplayer.util.whenTrue

/**
 * This text is only measured and never seen: the landscape layout draws it at zero alpha beneath
 * the real time text, so the Box keeps a fixed width while the digits change. The remaining-time
 * box prepends a dash to it.
 */
private const val MAX_TIME_LENGTH_TEXT = "0:00:00"

/**
 * The spacious flag enables the seek bar and widens the landscape padding. onScrub receives every
 * scrub update, and onScrubEnd fires once the scrub is reported as finished.
 */
@Composable
fun TimeBar(
    player: Player,
    spacious: Boolean,
    modifier: Modifier = Modifier,
    onScrub: (OngoingScrub) -> Unit = {},
    onScrubEnd: () -> Unit = {},
    seekModifier: Modifier = Modifier,
    theme: SeekBarTheme = defaultSeekBarTheme,
) {
    val isPortrait = isPortrait()

    // Each flow is collected only while the lifecycle is at least STARTED. Null values here mean
    // "not known yet", and the checks below treat them as false or hidden.
    val canSeek by player.canSeek.collectAsStateWithLifecycle()
    val playbackPositionState by player.playbackPosition.collectAsStateWithLifecycle()
    val durationState by player.contentDuration.collectAsStateWithLifecycle()
    val isLiveState by player.isLive.collectAsStateWithLifecycle()
    val isAtLiveEdge by player.isAtLiveEdge.collectAsStateWithLifecycle()
    // These are converted to plain milliseconds. A null position or duration suppresses the
    // matching time texts in both layouts.
    val playbackPositionMillis = playbackPositionState?.ms
    val durationMillis = durationState?.ms

    // This holds the scrub in progress, or null when the user is not scrubbing. It is remembered
    // without keys, so it lasts across recompositions and orientation-driven layout swaps.
    val currentScrubState = remember {
        mutableStateOf<OngoingScrub?>(null)
    }

    // The wrapper is keyed on onScrub, so a new caller lambda gets a new wrapper. The local state
    // is written before forwarding, so the displayed position already reflects the scrub.
    val handleOnScrub = remember(onScrub) {
        { ongoingScrub: OngoingScrub ->
            currentScrubState.value = ongoingScrub
            onScrub(ongoingScrub)
        }
    }
    // Clearing the state makes the displayed time fall back to the player's playback position.
    val handleOnScrubEnd = remember(onScrubEnd) {
        {
            currentScrubState.value = null
            onScrubEnd()
        }
    }

    // An unknown duration defaults to 1000 minutes, so it is classed as long. For example, 599999
    // ms is 9 whole minutes and counts as short, while 600000 ms is 10 minutes and counts as long.
    val isShortVideo by remember(durationMillis) {
        derivedStateOf { (durationMillis?.milliseconds?.inWholeMinutes ?: 1_000) < 10 }
    }

    // The theme's news flag wins over the length check. The Scrubbing instance is rebuilt only
    // when isShortVideo or the theme changes.
    val scrubbing = remember(isShortVideo, theme) {
        Scrubbing(
            when {
                theme.useNewsShortScrubbing -> Scrubbing.NEWS_SHORT_VIDEO_PHASES
                isShortVideo -> Scrubbing.SHORT_VIDEO_PHASES
                else -> Scrubbing.LONG_VIDEO_PHASES
            }
        )
    }

    // While a scrub is active its position wins. For example, with playback at 30000 ms and the
    // thumb dragged to 120000 ms, both layouts receive 120000.
    val displayPositionMillis = currentScrubState.value?.positionMs?.value ?: playbackPositionMillis
    // Seeking is disabled for live content, and also whenever canSeek or isLive is still null.
    val isSeekEnabled = canSeek == true && isLiveState == false
    // Hiding through alpha keeps the bar in the layout, so its space stays reserved while the seek
    // controls are hidden.
    val visibleModifier =
        modifier.whenTrue(!player.shouldShowSeekControls()) {
            alpha(0f)
        }

    // Only the chosen layout is composed. Both receive identical arguments.
    if (isPortrait) {
        PortraitTimeBar(
            player = player,
            spacious = spacious,
            isLive = isLiveState,
            isAtLiveEdge = isAtLiveEdge,
            playbackPositionMillis = displayPositionMillis,
            durationMillis = durationMillis,
            isSeekEnabled = isSeekEnabled,
            onScrub = handleOnScrub,
            onScrubEnd = handleOnScrubEnd,
            modifier = visibleModifier,
            seekModifier = seekModifier,
            theme = theme,
            scrubbing = scrubbing,
        )
    } else {
        LandscapeTimeBar(
            player = player,
            spacious = spacious,
            isLive = isLiveState,
            isAtLiveEdge = isAtLiveEdge,
            playbackPositionMillis = displayPositionMillis,
            durationMillis = durationMillis,
            isSeekEnabled = isSeekEnabled,
            onScrub = handleOnScrub,
            onScrubEnd = handleOnScrubEnd,
            modifier = visibleModifier,
            seekModifier = seekModifier,
            theme = theme,
            scrubbing = scrubbing,
        )
    }
}

/**
 * This is a single row: elapsed time, a seek bar that fills the remaining width, and remaining
 * time for on-demand content. For live content it shows the live indicator instead. Every time box
 * clears its semantics, so accessibility services do not read the changing numbers.
 */
@Composable
private fun LandscapeTimeBar(
    player: Player,
    spacious: Boolean,
    isLive: Boolean?,
    isAtLiveEdge: Boolean?,
    playbackPositionMillis: Long?,
    durationMillis: Long?,
    isSeekEnabled: Boolean,
    onScrub: (OngoingScrub) -> Unit,
    onScrubEnd: () -> Unit,
    modifier: Modifier = Modifier,
    seekModifier: Modifier = Modifier,
    theme: SeekBarTheme = defaultSeekBarTheme,
    scrubbing: Scrubbing,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .whenTrue(!theme.noPadding) { padding(horizontal = if (spacious) 24.dp else 8.dp) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isLive must be exactly false, so a null live status also hides the elapsed time.
        if (playbackPositionMillis != null && isSeekEnabled && isLive == false) {
            Box(modifier = Modifier
                .clearAndSetSemantics { }
                .padding(start = if (spacious) 16.dp else 0.dp)
                , contentAlignment = Alignment.TopStart) {
                // Invisible placeholder reserving the width of the longest time text
                Text(
                    text = MAX_TIME_LENGTH_TEXT,
                    modifier = Modifier.alpha(0f),
                    style = MaterialTheme.typography.labelMedium
                )

                Text(
                    text = playbackPositionMillis.timeMsToDisplayString,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // A null scrub from SeekBar means the scrub ended, and it is routed to onScrubEnd.
        // weight(1f) gives the seek bar whatever width the time boxes leave.
        SeekBar(
            enabled = spacious,
            player = player,
            onScrubbing = { if (it != null) onScrub(it) else onScrubEnd() },
            onKeyScrubDisabled = {},
            modifier = seekModifier.weight(1f).padding(horizontal = 8.dp),
            theme = theme,
            scrubbing = scrubbing,
        )

        // The remaining time is duration minus position. For example, a duration of 600000 ms at
        // position 150000 ms shows a dash followed by the text for 450000 ms.
        if (playbackPositionMillis != null && durationMillis != null && isSeekEnabled && isLive == false) {
            Box(modifier = Modifier.clearAndSetSemantics { }
                , contentAlignment = Alignment.TopStart) {
                // Invisible placeholder reserving the width of the longest time text
                Text(
                    text = "-$MAX_TIME_LENGTH_TEXT",
                    modifier = Modifier.alpha(0f),
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelMedium
                )

                Text(
                    text = "-" + (durationMillis - playbackPositionMillis).timeMsToDisplayString,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        if (isLive == true) {
            if (playbackPositionMillis != null && isSeekEnabled) {
                Box(modifier = Modifier.clearAndSetSemantics { }, contentAlignment = Alignment.TopStart) {
                    // Invisible placeholder reserving the width of the longest time text
                    Text(
                        text = MAX_TIME_LENGTH_TEXT,
                        modifier = Modifier.alpha(0f),
                        style = MaterialTheme.typography.labelMedium
                    )

                    Text(
                        text = playbackPositionMillis.timeMsToDisplayString,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // isAtLiveEdge is passed through even when it is null.
            LiveIndicator(isAtLiveEdge, Modifier.clearAndSetSemantics { })
        }
    }
}

/**
 * This is a column: the seek bar, with the live indicator at its end when live, sits above a row
 * of time texts.
 */
@Composable
private fun PortraitTimeBar(
    player: Player,
    spacious: Boolean,
    isLive: Boolean?,
    isAtLiveEdge: Boolean?,
    playbackPositionMillis: Long?,
    durationMillis: Long?,
    isSeekEnabled: Boolean,
    onScrub: (OngoingScrub) -> Unit,
    onScrubEnd: () -> Unit,
    modifier: Modifier = Modifier,
    seekModifier: Modifier = Modifier,
    theme: SeekBarTheme = defaultSeekBarTheme,
    scrubbing: Scrubbing,
) {
    Column(
        modifier =
        modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The live indicator's measured pixel width resets to 0 whenever isLive changes. The time
        // row uses it to end its text where the seek bar ends, instead of beneath the indicator.
        val liveIndicatorWidth = remember(isLive) { mutableIntStateOf(0) }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SeekBar(
                enabled = spacious,
                player = player,
                onScrubbing = { if (it != null) onScrub(it) else onScrubEnd() },
                onKeyScrubDisabled = {},
                modifier = seekModifier.weight(1f),
                theme = theme,
                scrubbing = scrubbing
            )

            if (isLive == true) {
                LiveIndicator(
                    isAtLiveEdge = isAtLiveEdge,
                    modifier = Modifier.onGloballyPositioned { liveIndicatorWidth.intValue = it.size.width })
            }
        }

        // For live content, End pushes the position text right, just before the indicator-width
        // spacer. Otherwise SpaceBetween puts elapsed time at the left and remaining time at the
        // right.
        val arrangement =
            if (isLive == true) Arrangement.End else Arrangement.SpaceBetween
        // The row is faded out rather than removed, so its height stays reserved below the seek
        // bar.
        val shouldShowTimeText =
            playbackPositionMillis != null && durationMillis != null && isSeekEnabled
        Row(
            modifier = Modifier
                .clearAndSetSemantics { }
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .alpha(if (shouldShowTimeText) 1f else 0f),
            horizontalArrangement = arrangement,
            verticalAlignment = Alignment.Top,
        ) {
            // A single space keeps the text line's height when the position is unknown.
            Text(
                text = playbackPositionMillis?.let { it.timeMsToDisplayString } ?: " ",
                style = MaterialTheme.typography.labelMedium
            )

            // The remaining time needs duration to be strictly greater than position. At the end,
            // where the two are equal, nothing is shown instead of a dash followed by zero.
            if (playbackPositionMillis != null && durationMillis != null && durationMillis > playbackPositionMillis && isLive == false) {
                Text(
                    text = "-" + (durationMillis - playbackPositionMillis).timeMsToDisplayString,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            if (isLive == true) {
                // The measured pixel width is converted to dp with the current density, so the
                // spacer matches the indicator exactly.
                Spacer(Modifier.width(with(LocalDensity.current) { liveIndicatorWidth.intValue.toDp() }))
            }
        }
    }
}

@PreviewPlayer
@Composable
fun PreviewTimeBar() =
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = playerTypography(FontFamily.SansSerif),
    ) {
        // The fake player is given a random duration measured in hours, so the time texts show
        // hour digits.
        val player =
            rememberFakePlayer(
                duration = randomDurationHours(),
            )

        // The Unit key runs this once on first composition, which marks the fake player as
        // playing. There is nothing to undo on dispose.
        DisposableEffect(Unit) {
            player.isPlaying.value = true
            onDispose {}
        }

        SquarePreviewSurface(Modifier.fillMaxWidth()) {
            TimeBar(
                player = player,
                spacious = false,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            )
        }
    }

@PreviewLandscape
@Composable
fun PreviewTimeBarLandscape() =
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = playerTypography(FontFamily.SansSerif),
    ) {
        val player =
            rememberFakePlayer(
                duration = randomDurationHours(),
            )

        DisposableEffect(Unit) {
            player.isPlaying.value = true
            onDispose {}
        }

        SquarePreviewSurface(Modifier.fillMaxWidth()) {
            // The larger horizontal and bottom padding make the preview resemble the landscape
            // placement of the bar.
            TimeBar(
                player = player,
                spacious = false,
                modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 82.dp).padding(bottom = 40.dp),
            )
        }
    }
