/*
 * Lays out the player's video area as a column: a box holding the picture, with a pause ad, a
 * buffering spinner and an optional control overlay stacked on top of it, and in portrait the
 * custom content below it. The picture is a poster image while casting, a blue placeholder in
 * previews, and the live player view otherwise. The box's height rule depends on orientation and
 * UI type. Video, playback position and buffering state are read from the player during
 * composition.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.util.whenTrue
import se.tv4.nordicplayer.video.ms

/**
 * The modifier styles the outer column and controlsModifier is the base of the inner box; onSize
 * receives the player view's coordinates each time it is positioned.
 */
@Composable
internal fun VideoArea(
    player: Player,
    uiType: UiType,
    videoAreaRestart: Boolean = false,
    useShutter: Boolean = true,
    isAd: Boolean = false,
    landscapeFullscreen: Boolean = false,
    modifier: Modifier = Modifier,
    controlsModifier: Modifier = Modifier,
    customContent: CustomContent? = null,
    controlOverlay: (@Composable () -> Unit)? = null,
    onSize: ((LayoutCoordinates) -> Unit)? = null,
) {
    val isPortrait = isPortrait()

    Column(
        modifier = modifier
            .whenTrue(useShutter) { background(Color.Black) },
        verticalArrangement = when (customContent?.videoAlignment) {
            CustomContentVideoAlignment.TOP -> Arrangement.Top
            null -> Arrangement.Center
            CustomContentVideoAlignment.ABOVE_CUSTOM_CONTENT -> Arrangement.Bottom
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Portrait layouts other than SHORTS size the box to its content's intrinsic height, and
        // only they animate when videoAreaRestart is set; all other cases fill the available
        // height.
        val boxHeightModifier = if (videoAreaRestart && isPortrait && uiType != UiType.SHORTS) {
            controlsModifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max)
                .animateTransition()
        } else if (isPortrait && uiType != UiType.SHORTS) {
            controlsModifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max)
        } else {
            controlsModifier
                .fillMaxWidth()
                .fillMaxHeight()
        }

        Box(
            modifier = boxHeightModifier,
            contentAlignment = Alignment.Center,
        ) {
            // While casting no PlayerView is composed, so onSize is not called; without an image
            // URL the box stays empty.
            if (player.isCasting) {
                val video by player.video.collectAsStateWithLifecycle()
                video?.videoPlayback?.video?.imageUrl?.let {
                    // The width starts at 0, so the image is only requested after the first
                    // measurement gives GlideImageProxy a real pixel width.
                    var videoAreaWidth by remember { mutableIntStateOf(0) }
                    Box(
                        modifier = Modifier
                            .onSizeChanged { videoAreaWidth = it.width }
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (videoAreaWidth > 0) {
                            GlideImageProxy(
                                it,
                                videoAreaWidth,
                                ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            } else if (LocalInspectionMode.current) {
                // Preview-only placeholder, wrapping its height in portrait and filling it in
                // landscape.
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .let { if (isPortrait) it.wrapContentHeight() else it.fillMaxHeight() }
                        .background(Color.Blue),
                )
            } else {
                // Both shorts types and landscape fullscreen ask the view to fill the area.
                PlayerView(
                    player = player,
                    modifier = Modifier
                        .onGloballyPositioned { onSize?.invoke(it) }
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    fillVideoArea = landscapeFullscreen || uiType == UiType.SHORTS || uiType == UiType.SHORTS_TV,
                )
            }

            // Drawn after the video so it covers it; it is told whether custom content is present.
            PauseAd(player, customContent != null, isAd, Modifier.fillMaxSize())

            // Shorts hide the spinner until playback has actually started
            val hideBuffering = if (uiType == UiType.SHORTS || uiType == UiType.SHORTS_TV) {
                // A null position, or one whose ms is 0 or 1, keeps the spinner hidden; at ms 2 a
                // buffering shorts player shows it.
                val position = player.playbackPosition.collectAsStateWithLifecycle().value
                !(position != null && position.ms > 1)
            } else {
                false
            }

            // Children of a Box are drawn in order, so the spinner sits above the pause ad and the
            // overlay, drawn last, above everything.
            if (player.isBuffering().value && !hideBuffering) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .width(64.dp)
                        .align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primaryContainer,
                    strokeWidth = 6.dp,
                )
            }

            controlOverlay?.invoke()
        }
        // In landscape the custom content is not shown at all.
        if (customContent != null && isPortrait) customContent.content.invoke()
    }
}
