/*
 * Jetpack Compose UI for video playback and ad overlays, built around a `Player`. `PlayerView`
 * hosts a `NordicPlayerView` inside `AndroidView`, while `AdControls`, `VideoAd` and `PauseAd`
 * draw overlays on top. Each overlay reads the player's `StateFlow`s (`frameRate`, `videoAd`,
 * `pauseAd`, `aspectRatio`, `isLive`) as Compose state and redraws when they change. For pause
 * ads, `PauseAd` decides when the image and the "ad" label appear, and `PauseAdImage` loads the
 * image through Glide and reports back through `onLoaded` or `onLoadFailed`. Clicks, hides and
 * back presses go back to the ad's own `onShow`, `onHide`, `onClick` and `onError` callbacks, and
 * click-through links open through an activity launcher.
 */
package se.tv4.nordicplayer.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.collectAsState
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.flow.StateFlow
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.AspectRatio
import se.tv4.nordicplayer.player.PauseAd
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.util.whenTrue
import se.tv4.nordicplayer.view.NordicPlayerView
import timber.log.Timber

@Composable
fun PlayerView(
    player: Player?,
    modifier: Modifier = Modifier,
    fillVideoArea: Boolean = false,
    useTextureView: Boolean = false,
    portrait: Boolean = isPortrait(),
    forcePortrait: Boolean = false,
    visible: Boolean = true,
    onTextureFrameRendered: (() -> Unit)? = null
) {
    // Null when there is no player. Because the value is read here, a new frame rate triggers
    // recomposition, which runs `update` again and passes the value to the view.
    val matchContentFrameRate = player?.frameRate?.collectAsStateWithLifecycle()?.value
    // `factory` runs only once, when the view is first created, so `useTextureView` is read only
    // at creation; changing it later does not rebuild the view.
    AndroidView(
        factory = { context -> NordicPlayerView(context, useTextureView = useTextureView) },
        modifier = modifier,
        update = { playerView ->
            if (visible) {
                playerView.visibility = View.VISIBLE
            } else {
                // `INVISIBLE` rather than `GONE`, so the view keeps its place in the layout while
                // hidden.
                playerView.visibility = View.INVISIBLE
            }
            playerView.isPortrait = portrait
            playerView.isForcePortrait = forcePortrait
            playerView.isFillVideoArea = fillVideoArea
            playerView.player = player
            playerView.onTextureFrameRendered = onTextureFrameRendered
            playerView.matchContentFrameRate = matchContentFrameRate
        }
    )
}

@Composable
fun AdControls(
    player: Player,
    modifier: Modifier = Modifier
) {
    // Read once here and passed down, so the pause-ad controls and the video-ad controls base
    // their choice on the same value.
    val supportInteractiveAd = supportInteractiveAd()
    val pauseAd by player.pauseAd.collectAsStateWithLifecycle()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Pause-ad controls exist only while the player holds a pause ad; when it becomes null
        // they leave the composition.
        pauseAd?.let {
            PauseAdControls(
                player = player,
                pauseAd = it,
                supportInteractiveAd = supportInteractiveAd,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The video-ad call-to-action appears only when interactive ads are supported.
        if (supportInteractiveAd) {
            VideoAdControls(player)
        }
    }
}

@Composable
private fun BoxScope.CtaButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (RowScope.() -> Unit)
) {
    // Pinned to the bottom-end corner with a 16dp inset. The `colors` lambda gets the pressed
    // state as its second argument and switches to the pressed background colour.
    FocusableTextButton(
        onClick = onClick,
        modifier = modifier
            .align(Alignment.BottomEnd)
            .padding(16.dp),
        shape = RoundedCornerShape(100.dp),
        colors = { _, isPressed ->
            ButtonDefaults.buttonColors(
                containerColor = colorResource(
                    if (isPressed) R.color.cta_button_background_pressed else R.color.cta_button_background
                ),
                contentColor = Color.White
            )
        },
        content = content
    )
}

@Composable
fun BoxScope.VideoAdControls(player: Player) {
    val videoAd by player.videoAd.collectAsState()
    // Returning early when there is no video ad renders nothing, so the launcher and button below
    // are composed only while an ad is present.
    val videoAd2 = videoAd ?: return

    val clickThroughUri = videoAd2.clickThroughUri
    // The activity result is ignored; the launcher is needed only to start the browser intent.
    val openWebsite = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    clickThroughUri?.let {
        // The click is reported to the player first, and then the click-through URI is opened.
        CtaButton({
            player.handleAdClick(it)
            openClickThroughUri(it, openWebsite)
        }) {
            Text(stringResource(R.string.cta_button__learn_more))
        }
    }
}

/**
 * Every alpha is zero and the colour is transparent, so a button under this configuration shows no
 * ripple in any interaction state.
 */
@ExperimentalMaterial3Api
private val noRippleConfiguration = RippleConfiguration(
    color = Color.Transparent,
    rippleAlpha = RippleAlpha(
        draggedAlpha = 0f,
        focusedAlpha = 0f,
        hoveredAlpha = 0f,
        pressedAlpha = 0f
    )
)

@Composable
fun VideoAd(
    player: Player,
    modifier: Modifier = Modifier
) {
    val videoAd by player.videoAd.collectAsState()
    val ratio by player.aspectRatio.collectAsStateWithLifecycle()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // A null video ad compares as not equal to true, so the label is drawn only when an ad
        // exists and asks for it.
        if (videoAd?.showAdLabel == true) {
            AdLabel(
                ratio = ratio
            )
        }
    }
}

@Composable
fun PauseAd(
    player: Player,
    showControls: Boolean,
    showAdLabel: Boolean,
    modifier: Modifier = Modifier
) {
    val pauseAd = player.pauseAd.collectAsStateWithLifecycle().value
    val talkBackEnabled by rememberTalkBackEnabled()
    // Keyed on the ad, so the "already reported" flag resets for each new pause ad, and `onShow`
    // fires at most once per ad.
    val hideReported = remember(pauseAd) { mutableStateOf(false) }
    // The pause ad is hidden whenever player controls are shown, even if an ad is available.
    val showPauseAd = !showControls && pauseAd != null
    val ratio by player.aspectRatio.collectAsStateWithLifecycle()
    // Width in pixels, updated by `onSizeChanged`. It starts at 0, so no image is requested until
    // the box has been measured once.
    val width = remember { mutableIntStateOf(0) }
    // Keyed on the ad, so each new pause ad starts with the same loading mode.
    val useImageProxy = remember(pauseAd) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onSizeChanged { width.intValue = it.width }
            .whenTrue(showPauseAd) {
                background(Color.Black)
            },
        contentAlignment = Alignment.TopStart
    ) {
        when {
            pauseAd != null && showPauseAd && width.intValue > 0 -> {
                // The guard inside makes repeated load-success callbacks report `onShow` only
                // once. Remembering on `hideReported.value` rebuilds the lambda after it flips, so
                // `PauseAdImage` receives a fresh callback.
                val show = remember(hideReported.value, player) {
                    {
                        if (!hideReported.value) {
                            hideReported.value = true
                            pauseAd.onShow()
                        }
                    }
                }
                // Rebuilt when `useImageProxy` changes, so the failure handler always sees the
                // current loading mode.
                val loadFailed = remember(useImageProxy.value, player) {
                    {
                        // A failed proxied load falls back to loading the image directly
                        if (useImageProxy.value) {
                            useImageProxy.value = false
                        } else {
                            Timber.w("Failed to load image for pause ad")
                            pauseAd.onError()
                        }
                    }
                }
                PauseAdImage(
                    onLoaded = show,
                    onLoadFailed = loadFailed,
                    uri = pauseAd.imageUri,
                    width = width.intValue,
                    useProxy = useImageProxy.value
                )
            }
        }
        when {
            showAdLabel && showPauseAd -> {
                // The "×" hide action is offered only when interactive ads are supported and
                // TalkBack is off. A null `onHide` makes `AdLabel` draw a plain, non-interactive
                // label.
                val onHide: (() -> Unit)? = if (supportInteractiveAd() && !talkBackEnabled) {
                    {
                        pauseAd?.onHide?.invoke()
                    }
                } else {
                    null
                }
                AdLabel(
                    ratio = ratio,
                    onHide = onHide
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.AdLabel(
    modifier: Modifier = Modifier,
    ratio: AspectRatio?,
    onHide: (() -> Unit)? = null
) {
    // In portrait, or when the ratio is unknown, the label box fills the parent, so the label sits
    // in the parent's top-end corner. Otherwise the box takes the video's ratio and is centred at
    // the top, so the label sits at the video's corner; for example, ratio 2.0 in a 3000×1000
    // parent gives a 2000×1000 box.
    val aspectModifier = if (isPortrait() || ratio == null) {
        Modifier.matchParentSize()
    } else {
        modifier
            .wrapContentHeight()
            .align(Alignment.TopCenter)
            .aspectRatio(ratio.value, true)
    }
    Box(
        modifier = aspectModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The plain label clears its semantics, so accessibility services skip it.
        if (onHide == null) {
            AdLabel(
                contentRight = {},
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .wrapContentSize()
                    .clearAndSetSemantics {}
            )
        } else {
            // Removing the minimum interactive size stops the button from being padded out to the
            // default touch size, and the no-ripple configuration hides press feedback on the "×".
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
                LocalRippleConfiguration provides noRippleConfiguration
            ) {
                FocusableTextButton(
                    onClick = onHide,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .wrapContentSize(),
                    shape = RectangleShape,
                    contentPadding = PaddingValues(
                        start = 24.dp,
                        top = 0.dp,
                        end = 0.dp,
                        bottom = 24.dp
                    ),
                    colors = { _, _ -> defaultButtonColors(false, false) },
                    border = { _, _ -> null },
                    content = {
                        Text(
                            text = "×",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                )
            }
        }
    }
}

@Composable
fun AdLabel(
    contentRight: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the bottom-start corner is rounded, so the marker reads as tucked into the top-end
    // corner of its container.
    Row(
        modifier = modifier
            .background(
                colorResource(R.color.ad_marker_background),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 0.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 8.dp
                )
            )
            .padding(
                horizontal = 10.dp,
                vertical = 4.dp
            ),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.ad_indicator__ad),
            color = colorResource(R.color.ad_marker_text),
            style = MaterialTheme.typography.bodySmall
        )
        // Extra content is placed after the "ad" text, on the same row.
        contentRight()
    }
}

@Composable
fun PauseAdControls(
    player: Player,
    pauseAd: PauseAd,
    supportInteractiveAd: Boolean,
    modifier: Modifier
) {
    val talkBackEnabled by rememberTalkBackEnabled()
    // The back key hides the pause ad, but this handler is disabled while TalkBack is on, so back
    // then behaves as it normally would.
    BackHandler(!talkBackEnabled) { pauseAd.onHide() }
    val openWebsite = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    val clickThroughUri = pauseAd.clickThroughUri
    PauseAdInfoAndButtons(
        supportInteractiveAd = supportInteractiveAd,
        modifier = modifier,
        onClose = { pauseAd.onHide() },
        clickPauseAd = if (clickThroughUri == null) {
            null
        } else {
            {
                // The website is opened first, and then the click is reported to the pause ad.
                openClickThroughUri(clickThroughUri, openWebsite)
                pauseAd.onClick()
            }
        },
        isLiveState = player.isLive
    )
}

private fun openClickThroughUri(
    clickThroughUri: Uri,
    openWebsite: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    Timber.d("Redirect to $clickThroughUri")
    val intent = Intent(Intent.ACTION_VIEW, clickThroughUri)
    // Launching can throw, for example when no app can handle the URI. The error is only logged,
    // so a bad link cannot crash the player UI.
    try {
        openWebsite.launch(intent)
    } catch (ex: Exception) {
        Timber.e(ex, "Could not launch click through URI")
    }
}

@Composable
fun PauseAdInfoAndButtons(
    supportInteractiveAd: Boolean,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    clickPauseAd: (() -> Unit)?,
    isLiveState: StateFlow<Boolean>
) {
    val isLive by isLiveState.collectAsStateWithLifecycle()
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        val pausedInformationString = stringResource(R.string.player__pausead_information)
        // A blank string skips the information banner entirely, so the text resource alone
        // controls whether it appears.
        if (pausedInformationString.isNotBlank()) {
            Text(
                text = pausedInformationString,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .wrapContentHeight()
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .align(Alignment.TopCenter)
                    .padding(8.dp)
            )
        }
        when {
            supportInteractiveAd -> {
                ClosePauseAdButton(
                    supportInteractiveAd = false,
                    closePauseAd = onClose,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                )
                when {
                    // The call-to-action is offered only when a click action exists and the
                    // content is not live.
                    clickPauseAd != null && isLive == false -> {
                        ClickPauseAdButton(
                            clickPauseAd = clickPauseAd
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun PauseAdImage(
    onLoaded: () -> Unit,
    onLoadFailed: () -> Unit,
    uri: Uri,
    width: Int,
    useProxy: Boolean,
    modifier: Modifier = Modifier
) {
    // Remembered per callback pair, so Glide gets a new listener whenever `PauseAd` rebuilds
    // `show` or `loadFailed`, and stale callbacks are not kept.
    val requestBuilderTransform = remember(onLoaded, onLoadFailed) {
        { builder: RequestBuilder<Drawable> ->
            builder.addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    onLoadFailed.invoke()
                    // Returning false leaves Glide's own failure handling in place; the listener
                    // only observes the failure.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    onLoaded()
                    // Returning false lets Glide display the loaded drawable as usual after
                    // `onLoaded` has been notified.
                    return false
                }
            })
        }
    }
    if (useProxy) {
        // The measured width is passed only on this path; the direct `GlideImage` path does not
        // use it.
        GlideImageProxy(
            uri.toString(),
            width,
            modifier = modifier.fillMaxSize(),
            requestBuilderTransform = requestBuilderTransform
        )
    } else {
        GlideImage(
            uri.toString(),
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            requestBuilderTransform = requestBuilderTransform
        )
    }
}

@Composable
fun BoxScope.ClickPauseAdButton(
    clickPauseAd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Uses the same bottom-end, pill-shaped call-to-action as video ads, with the same "learn
    // more" text.
    CtaButton(
        onClick = clickPauseAd,
        modifier = modifier
    ) {
        Text(stringResource(R.string.cta_button__learn_more))
    }
}

@Composable
fun ClosePauseAdButton(
    supportInteractiveAd: Boolean,
    closePauseAd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When `supportInteractiveAd` is false, nothing is rendered.
    when {
        supportInteractiveAd -> {
            TextButton(
                onClick = closePauseAd,
                modifier = modifier
            ) {
                Text(
                    text = stringResource(R.string.player__close_pausead),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
