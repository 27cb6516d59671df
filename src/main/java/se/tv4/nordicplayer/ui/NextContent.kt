/*
 * Shows an end-of-episode overlay that offers the next episode, with an optional skip button and
 * an optional close control, plus design-time previews. NextEpisodeDisplay stacks a top area above
 * a bottom row with a gradient background. The top area holds the close button or a spacer, and
 * the bottom row holds the label, the title and either the description with buttons (non-TV) or
 * buttons beside the text (TV). NextEpisodeButtons owns a countdown fraction that an effect
 * animates linearly to 1 before calling playNextEpisode, and the same fraction is painted as a
 * fill over the play button. The measured overlay height is turned into a width cap for the text
 * column in landscape.
 */
package se.tv4.nordicplayer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import se.tv4.nordicplayer.R
import kotlin.math.roundToInt

/**
 * Layout depends on type and orientation: a TV layout in landscape gets 80dp vertical and 120dp
 * horizontal padding, while a non-TV portrait layout gets 24dp on all sides.
 */
@Composable
fun NextEpisodeDisplay(
    type: UiType = UiType.DEFAULT,
    title: String,
    description: String,
    playNextEpisode: () -> Unit,
    playNextEpisodeCountdownDurationMs: Int? = 15_000,
    skipNextEpisode: (() -> Unit)? = null,
    closePlayer: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily = FontFamily.SansSerif,
    aspectRatio: Float = 16 / 9f,
) {
    val isPortrait = isPortrait()
    val contentPaddingVertical = (if (type == UiType.TV) 80 else 24).dp
    val contentPaddingHorizontal = if (isPortrait) contentPaddingVertical else 120.dp

    val colorScheme = darkColorScheme()
    MaterialTheme(colorScheme = colorScheme, typography = playerTypography(fontFamily)) {
        // Holds a pixel width derived from the measured height, for example 16/9 × 720px = 1280px.
        // It is null until the first measurement, so on the first composition a landscape text
        // column falls back to fillMaxWidth.
        val height =
            remember { mutableStateOf<Int?>(null) }
        Column(
            modifier = modifier
                .fillMaxSize()
                .onSizeChanged {
                    // Width the video takes up at the measured height
                    height.value = (aspectRatio * it.height).roundToInt()
                },
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // With a close callback, the system back gesture closes too. Otherwise the weighted
            // spacer fills the top so the gradient row still sits at the bottom.
            if (closePlayer != null) {
                BackHandler(onBack = closePlayer)
                ClosePlayerButton(
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(
                            horizontal = 8.dp,
                            vertical = 12.dp
                        ),
                    onCloseClicked = closePlayer,
                )
            } else {
                Spacer(modifier = Modifier
                    .weight(1f))
            }
            // The gradient runs from the end colour at the top to the start colour at the bottom,
            // behind the padded content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0.0f to colorResource(R.color.oneui_gradient_end_color),
                            1f to colorResource(R.color.oneui_gradient_start_color),
                        )
                    )
                    .padding(
                        vertical = contentPaddingVertical,
                        horizontal = contentPaddingHorizontal
                    ),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Portrait yields null so the text column takes the full row width.
                val midColumnWidth = if (isPortrait) {
                    null
                } else {
                    // The stored value is in pixels, so it is converted with the current density.
                    // For example, 1280px at density 2 gives 640dp.
                    val density = LocalDensity.current
                    height.value?.let { with(density) { it.toDp() } }
                }
                // TV is checked first, so a TV layout always weights the text column and leaves
                // room for the buttons in the same row, whatever width was measured. A non-TV
                // landscape column is capped between 120dp and the derived width.
                val midColumnModifier = when {
                    type == UiType.TV -> Modifier.weight(1f)
                    midColumnWidth != null -> Modifier.widthIn(min = 120.dp, max = midColumnWidth)
                    else -> Modifier.fillMaxWidth()
                }
                Column(midColumnModifier, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = stringResource(R.string.continue_watching__labels__next_episode),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = title,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Outside TV mode the description and buttons stack under the title. The
                    // buttons align to the end in landscape and to the start in portrait.
                    if (type != UiType.TV) {
                        Text(
                            text = description,
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        NextEpisodeButtons(
                            playNextEpisode = playNextEpisode,
                            playNextEpisodeCountdownDurationMs = playNextEpisodeCountdownDurationMs,
                            skipNextEpisode = skipNextEpisode,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 32.dp),
                            horizontalArrangement = if (isPortrait) Arrangement.Start else Arrangement.End,
                        )
                    }
                }
                // TV places the buttons to the right of the text and asks for the play button to
                // take focus.
                if (type == UiType.TV) {
                    NextEpisodeButtons(
                        playNextEpisode = playNextEpisode,
                        playNextEpisodeCountdownDurationMs = playNextEpisodeCountdownDurationMs,
                        skipNextEpisode = skipNextEpisode,
                        requestFocus = true
                    )
                }
            }
        }
    }
}

/**
 * Runs the auto-play countdown and draws its progress over the play button. The skip button
 * appears only when a skip callback is given.
 */
@Composable
fun NextEpisodeButtons(
    playNextEpisode: () -> Unit,
    playNextEpisodeCountdownDurationMs: Int? = 15_000,
    skipNextEpisode: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    requestFocus: Boolean = false,
    startFraction: Float = 0f
) {
    // The focus references are remembered so the same requesters survive recomposition.
    val (skipButton, playButton) = remember { FocusRequester.createRefs() }
    // The order is skip then play, and null stands in for the skip reference when there is no skip
    // callback.
    val buttonsFocusList = FocusItemList(*arrayOf(skipNextEpisode?.let { skipButton }, playButton))
    // A new Animatable is made when startFraction changes. The tween below always lasts the full
    // duration, so starting at 0.7 fills the remaining 30% over the whole 15 seconds.
    val countdownFraction =
        remember(startFraction) { Animatable(startFraction) }
    // A null duration disables both the countdown and the automatic play. The fill then stays at
    // startFraction.
    if (playNextEpisodeCountdownDurationMs != null) {
        // Keyed on the duration, so a new duration restarts the countdown. If the effect is
        // cancelled, for example by leaving composition, animateTo throws and playNextEpisode is
        // not called.
        LaunchedEffect(playNextEpisodeCountdownDurationMs) {
            countdownFraction.animateTo(
                1f, TweenSpec(playNextEpisodeCountdownDurationMs, easing = LinearEasing)
            )
            // Reached only after the fraction has animated to 1.
            playNextEpisode.invoke()
        }
    }
    // Intrinsic max height makes both buttons share the height of the taller one.
    Row(
        modifier = modifier.height(IntrinsicSize.Max),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.Top,
    ) {
        if (skipNextEpisode != null) {
            FocusableFilledTextButton(
                onClick = skipNextEpisode,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .focusRequester(skipButton)
                    .focusProperties {
                        with(buttonsFocusList) { applyFor(skipButton) }
                    },
            ) {
                skipLabel()
            }
        }
        // The colour is read here because the draw lambda below is not a composable scope.
        val pushNextProgressColor = colorResource(R.color.push_next_btn_progress_color)
        Box(
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .height(IntrinsicSize.Max),
            contentAlignment = Alignment.TopStart
        ) {
            FocusableFilledTextButton(
                onClick = playNextEpisode,
                modifier = Modifier
                    .animateTransition()
                    .focusRequester(playButton)
                    .focusProperties {
                        with(buttonsFocusList) { applyFor(playButton) }
                    }
                    .drawWithContent {
                        // Content is drawn first, so the progress fill is painted over the button.
                        drawContent()
                        // Countdown progress drawn over the button from the left edge
                        val fraction = countdownFraction.value
                        // Nothing is drawn at zero, which covers a countdown that has not started
                        // or is disabled.
                        if (fraction > 0) {
                            val radius = BUTTON_CORNER_RADIUS.toPx()
                            // For example, fraction 0.5 on a 200px-wide button clips at 100px. The
                            // rounded rect spans the full button, so only its left corners show
                            // rounded until the fill reaches the right edge.
                            val clipWidth = fraction * size.width
                            clipRect(0f, 0f, clipWidth, size.height) {
                                drawRoundRect(
                                    color = pushNextProgressColor,
                                    cornerRadius = CornerRadius(radius, radius),
                                )
                            }
                        }
                    },
            ) {
                playLabel()
            }
        }
    }
    // SideEffect runs after every successful composition, so focus is requested again on each
    // recomposition while this flag is true.
    if (requestFocus) {
        SideEffect { playButton.requestFocus() }
    }
}

/**
 * Label for the skip button, using the large label style.
 */
@Composable
private fun skipLabel() = Text(stringResource(R.string.push_next_text_see_credits), style = MaterialTheme.typography.labelLarge)

/**
 * Label for the play button, using the same style as the skip label.
 */
@Composable
private fun playLabel() = Text(stringResource(R.string.continue_watching__play_next_title), style = MaterialTheme.typography.labelLarge)

/**
 * Previews a phone in portrait, where the text column spans the full width.
 */
@Preview(
    showSystemUi = true,
    device = "spec:width=360dp,height=640dp,dpi=420,isRound=false,chinSize=0dp,orientation=portrait"
)
@Composable
private fun PreviewNextEpisodeDisplayMobile() {
    PreviewNextEpisodeDisplay(UiType.DEFAULT)
}

/**
 * Previews a phone in landscape, where the text column width is capped from the measured height.
 */
@Preview(
    showSystemUi = true,
    device = "spec:width=640dp,height=360dp,dpi=420,isRound=false,chinSize=0dp,orientation=landscape")
@Composable
private fun PreviewNextEpisodeDisplayMobileLandscape() {
    PreviewNextEpisodeDisplay(UiType.DEFAULT)
}

/**
 * Previews the TV layout, with the buttons placed beside the text.
 */
@Preview(
    showSystemUi = true,
    device = "spec:width=1280dp,height=720dp,dpi=240,orientation=landscape"
)
@Composable
private fun PreviewNextEpisodeDisplayTv() {
    PreviewNextEpisodeDisplay(UiType.TV)
}

/**
 * No close callback is passed, so the spacer variant is shown, and the default 15-second countdown
 * applies.
 */
@Composable
private fun PreviewNextEpisodeDisplay(type: UiType) {
    NextEpisodeDisplay(
        type = type,
        title = "Jakso 3 - Olisit vierelläni",
        description = "Kausi 10, 3/3. Häämatkat alkavat upeissa puitteissa. Yhden pariskunnan hyvin alkanut romanssi ajautuu vaikeuksiin.",
        playNextEpisode = {},
        skipNextEpisode = {},
    )
}

@Preview(
    showSystemUi = true,
    device = "spec:width=1280dp,height=720dp,dpi=240,orientation=landscape"
)
@Composable
private fun PreviewTvButtons() {
    // Previews only the play button, with focus requested and the fill starting at 70%.
    NextEpisodeButtons(
        playNextEpisode = {},
        skipNextEpisode = null,
        requestFocus = true,
        startFraction = .7f,
    )
}
