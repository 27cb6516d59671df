/*
 * Composables for the live-playback controls: a button to watch from the beginning, a button to
 * jump back to live, and an icon showing whether playback is at the live edge, plus light/dark
 * previews of the buttons. Both buttons wrap FocusableTextButton with an icon and an optional text
 * label. Each label's semantics are cleared, so accessibility services read only the icon's
 * description.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp

import se.tv4.nordicplayer.R

/**
 * Opacity of SeekToLiveButton while disabled; when enabled it draws at full opacity 1f.
 */
private const val ALPHA_DISABLED = .5f

@Composable
fun SeekToStartButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
) {
    FocusableTextButton(onClick, modifier) {
        Icon(
            painter = painterResource(R.drawable.ic_seek_to_start),
            contentDescription = stringResource(R.string.start_over_choice__watch_from_beginning),
        )
        // With showLabel false the button shows only the icon.
        if (showLabel) {
            // The icon already carries the description, so the label is hidden from accessibility.
            Text(
                text = stringResource(R.string.start_over_choice__watch_from_beginning),
                Modifier
                    .padding(start = 8.dp)
                    .clearAndSetSemantics {},
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
fun SeekToLiveButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
) {
    FocusableTextButton(
        onClick,
        modifier = modifier.alpha(if (enabled) 1f else ALPHA_DISABLED),
        enabled = enabled,
    ) {
        // Here the label comes before the icon, so the arrow trails the text and the padding sits
        // at the label's end.
        if (showLabel) {
            // The icon already carries the description, so the label is hidden from accessibility.
            Text(
                text = stringResource(R.string.start_over_choice__watch_live),
                Modifier
                    .padding(end = 8.dp)
                    .clearAndSetSemantics {},
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_arrow_right),
            contentDescription = stringResource(R.string.start_over_choice__watch_live),
        )
    }
}

@Composable
fun LiveIndicator(isAtLiveEdge: Boolean?, modifier: Modifier = Modifier) {
    Icon(
        painter = painterResource(if (isAtLiveEdge == true) R.drawable.ic_live_on else R.drawable.ic_live_off),
        contentDescription = stringResource(R.string.player__a11y__announcement_live),
        modifier = modifier.padding(horizontal = 8.dp),
        tint = Color.Unspecified,
    )
}

@PreviewLightDark
@Composable
fun PreviewSeekToStartButton() {
    // The previews supply playerTypography so that labelMedium resolves to the player's text
    // style.
    MaterialTheme(
        typography = playerTypography(FontFamily.SansSerif),
    ) {
        SeekToStartButton({})
    }
}

@PreviewLightDark
@Composable
fun PreviewSeekToLiveButton() {
    MaterialTheme(
        typography = playerTypography(FontFamily.SansSerif),
    ) {
        SeekToLiveButton(true, {})
    }
}

@PreviewLightDark
@Composable
fun PreviewSeekToLiveButtonDisabled() {
    MaterialTheme(
        typography = playerTypography(FontFamily.SansSerif),
    ) {
        // Previews the dimmed, disabled state.
        SeekToLiveButton(false, {})
    }
}
