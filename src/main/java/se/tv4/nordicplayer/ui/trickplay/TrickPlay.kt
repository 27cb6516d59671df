/*
 * Shows a scrub preview, a thumbnail card with a time label, that floats above the scrub point
 * while the user scrubs the player. The public entry picks a thumbnail set from the video's
 * playback data by UI and device type. It builds a provider for that set and starts a delayed
 * precache. The internal overload copies the ongoing scrub into state that lasts one extra second
 * after the scrub ends, loads a throttled image region for that position, and moves the element in
 * a graphics layer relative to the anchor. Without a provider, or when the provider reports it is
 * unavailable, only the time label is drawn.
 */
package se.tv4.nordicplayer.ui.trickplay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt
import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.player.Player
import se.tv4.nordicplayer.trickplay.ImageRegion
import se.tv4.nordicplayer.trickplay.TrickPlayProvider
import se.tv4.nordicplayer.ui.OngoingScrub
import se.tv4.nordicplayer.ui.UiType
import se.tv4.nordicplayer.ui.playerTypography
import se.tv4.nordicplayer.util.timeMsToDisplayString
import se.tv4.nordicplayer.video.ms
import se.tv4.nordicplayer.video.ThumbnailsType
import timber.log.Timber

/**
 * Minimum gap between image fetches. A fetch is skipped only when this gap and the position check
 * below both find the previous fetch recent and near.
 */
private const val TRICK_PLAY_IMAGE_FETCH_INTERVAL_MS = 330
/**
 * Delay before precaching once a provider exists. If the provider changes or the composable leaves
 * during the delay, the effect is cancelled and nothing is precached.
 */
private const val PRECACHE_DELAY_MS = 5000L
/**
 * Five minutes in milliseconds. For example, with a last fetch at 600000 and a new position of
 * 700000, the difference of 100000 is below this and counts as near.
 */
private const val TRICK_PLAY_IMAGE_FETCH_TIME_DIFFERENCE_MS = 5 * 60 * 1000

// How long the trick play stays visible after the ongoing scrub has ended.
private const val POSITION_STAYS_VISIBLE_FOR_EXTRA_MS = 1000L

/**
 * Entry point that resolves thumbnails and a provider from the player, then delegates to the
 * internal overload.
 */
@Composable
fun TrickPlay(
    player: Player,
    uiType: UiType,
    ongoingScrub: State<OngoingScrub?>,
    scrubAnchor: Offset,
    modifier: Modifier = Modifier,
) {
    val video = player.video.collectAsStateWithLifecycle().value
    val deviceType = player.playerInit.clientConfig.deviceType
    // A TV UI always uses MOBILE thumbnails. Other UIs use TABLET only on tablet devices and
    // MOBILE otherwise.
    val thumbnailType = when (uiType) {
        UiType.TV -> ThumbnailsType.MOBILE
        else -> when (deviceType) {
            DeviceType.TABLET -> ThumbnailsType.TABLET
            else -> ThumbnailsType.MOBILE
        }
    }
    // This is null when there is no video or no thumbnail set of the chosen type. The provider
    // then stays null and the internal overload shows the label only.
    val thumbnailInfo = video?.videoPlayback?.thumbnails?.firstOrNull { it.type == thumbnailType }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on thumbnail info, context and scope, so a different thumbnail set builds a new
    // provider instead of reusing the old one.
    val trickPlayProvider = remember(thumbnailInfo, context, scope) { thumbnailInfo?.let { TrickPlayProvider(it, player, context, scope) } }

    trickPlayProvider?.let {
        // Keyed on the provider, so each new provider gets its own precache. The precache is
        // centred on the current playback position, or on 0 when that position is null.
        LaunchedEffect(it) {
            delay(PRECACHE_DELAY_MS)
            Timber.d("Trick play precache start")
            val center = player.playbackPosition.value?.ms ?: 0L
            trickPlayProvider.precacheAt(center)
            Timber.d("Trick play precache done")
        }
    }

    val isTv = uiType == UiType.TV
    val isTablet = player.clientConfig.deviceType == DeviceType.TABLET
    TrickPlay(trickPlayProvider, ongoingScrub, scrubAnchor, isTv, isTablet, modifier)
}

/**
 * Shows either a thumbnail card or a bare label at the scrub point, from position state that
 * outlives the scrub.
 */
@Composable
internal fun TrickPlay(
    provider: TrickPlayProvider?,
    ongoingScrub: State<OngoingScrub?>,
    anchor: Offset,
    isTv: Boolean,
    isTablet: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both states are written only by HandleOngoingScrubStayingVisible. They become null one
    // second after scrubbing stops, and that hides the element.
    val stayingVisibleOngoingScrub = remember { mutableStateOf<OngoingScrub?>(null) }
    val stayingVisiblePositionMs = remember { mutableStateOf<Long?>(null) }
    HandleOngoingScrubStayingVisible(ongoingScrub, stayingVisiblePositionMs, stayingVisibleOngoingScrub)

    val latestImageRegion = remember { mutableStateOf<ImageRegion?>(null) }
    // Keyed on the loaded region, so asImageBitmap runs once per new region and not on every
    // recomposition.
    val latestImageBitmapRegion = remember(latestImageRegion.value) {
        latestImageRegion.value?.let {
            ImageBitmapRegion(
                imageBitmap = it.image.asImageBitmap(),
                regionX = it.regionX,
                regionY = it.regionY,
                regionWidth = it.regionWidth,
                regionHeight = it.regionHeight,
            )
        }
    }
    // Remembered so LoadTrickPlayImage gets the same callback instance across recompositions.
    val imageRegionLoaded: (ImageRegion?) -> Unit = remember { { imageRegion -> latestImageRegion.value = imageRegion } }
    LoadTrickPlayImage(provider, stayingVisiblePositionMs, imageRegionLoaded)

    // This is null when there is no provider. Only an explicit false selects the label-only branch
    // below.
    val available = provider?.available?.collectAsStateWithLifecycle()?.value

    val imageSize = remember { mutableStateOf<IntSize?>(null) }

    // Written during layout and read in the graphics layer, because translation needs the parent's
    // max width to clamp against.
    val maxWidth = remember { mutableIntStateOf(0) }
    val latestModifier = modifier
        .graphicsLayer {
            val scrub = stayingVisibleOngoingScrub.value
            val pos = scrub?.smoothPositionMs?.value ?: stayingVisiblePositionMs.value
            val root = pos?.let { scrub?.getScrubPositionInRoot?.invoke(it) }
            val size = imageSize.value

            if (root != null && size != null) {
                val distanceToAnchor = root - anchor

                // This centres the element on the scrub point and keeps it within the parent's
                // width. For example, with a max width of 1000 and a width of 220, x=50 gives -60,
                // clamped to 0. x=950 gives 840, clamped to 780.
                translationX = (distanceToAnchor.x - size.width / 2)
                    .coerceIn(0f, (maxWidth.intValue - size.width).toFloat().coerceAtLeast(0f))
                // Places the element above the scrub point by its own height plus a 16dp gap.
                translationY = (distanceToAnchor.y - size.height - 16.dp.toPx())
            } else if (size != null) {
                translationX = -size.width.toFloat()
                translationY = -size.height.toFloat()
            }
        }.onSizeChanged {
            // The measured size feeds the centring and clamping above. It is null until the first
            // measurement.
            imageSize.value = it
        }.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // The max width is used to keep the trick play inside the available space.
            maxWidth.intValue = constraints.maxWidth
            layout(placeable.width, placeable.height) {
                placeable.place(0, 0)
            }
        }

    // No provider, or one reporting itself unavailable, means only the time text follows the
    // scrub.
    if (provider == null || available == false) {
        TrickPlayPositionLabel(stayingVisiblePositionMs, latestModifier)
    } else {
        // showBackdrop is false, so the card stays transparent until an image region has loaded.
        TrickPlay(
            showAtPositionMs = stayingVisiblePositionMs,
            imageBitmapRegion = latestImageBitmapRegion,
            imageWidth = provider.thumbnails.width,
            imageHeight = provider.thumbnails.height,
            showBackdrop = false,
            isTv = isTv,
            isTablet = isTablet,
            modifier = latestModifier,
        )
    }
}

/**
 * Mirrors the ongoing scrub into staying state and clears it after a grace period.
 */
@Composable
private fun HandleOngoingScrubStayingVisible(
    ongoingScrub: State<OngoingScrub?>,
    stayingVisiblePositionMs: MutableState<Long?>,
    stayingVisibleOngoingScrub: MutableState<OngoingScrub?>,
) {
    // Copy the position and scrub to staying versions. When the scrubbing ends the ongoing scrub will become
    // null. At that point we wait for a set period before the trick play element is removed.
    val ongoingScrubNow = ongoingScrub.value
    val nowPositionMs = ongoingScrubNow?.positionMs?.value
    // Keyed on the position, so each new value cancels the previous run, including a pending hide
    // delay. Resuming the scrub within one second keeps the element shown. A scrub whose position
    // is null is treated like an ended scrub.
    LaunchedEffect(nowPositionMs) {
        if (nowPositionMs != null) {
            stayingVisiblePositionMs.value = nowPositionMs
            stayingVisibleOngoingScrub.value = ongoingScrubNow
        } else {
            delay(POSITION_STAYS_VISIBLE_FOR_EXTRA_MS)
            stayingVisiblePositionMs.value = null
            stayingVisibleOngoingScrub.value = null
        }
    }
}

/**
 * Fetches an image region for the position, throttled in time and distance, and reports it through
 * the callback.
 */
@Composable
private fun LoadTrickPlayImage(provider: TrickPlayProvider?, positionMs: State<Long?>?, imageRegionLoaded: (ImageRegion?) -> Unit) {
    val positionMsNow = positionMs?.value
    val lastFetchTimeMillis = remember { mutableStateOf<Long?>(null) }
    val lastFetchPositionMs = remember { mutableStateOf<Long?>(null) }
    // Reruns whenever the provider or the position changes. A null position fetches nothing and
    // leaves the last image in place.
    LaunchedEffect(provider, positionMsNow) {
        if (positionMsNow == null) return@LaunchedEffect

        // Whether the last fetch happened within the fetch interval
        val throttle = lastFetchTimeMillis.value?.let { System.currentTimeMillis() - it < TRICK_PLAY_IMAGE_FETCH_INTERVAL_MS } ?: false

        // Whether the last fetched position is close to the current one
        val mask = lastFetchPositionMs.value?.let { abs(positionMsNow - it) < TRICK_PLAY_IMAGE_FETCH_TIME_DIFFERENCE_MS } ?: false

        // Both conditions must hold to skip. For example, a last fetch 100ms ago at 60000 with a
        // new position of 61000 is skipped. The same timing with a new position of 400000 is
        // fetched.
        if (throttle && mask) return@LaunchedEffect

        // Time and position are recorded before the fetch, so the throttle counts from when the
        // fetch started.
        lastFetchTimeMillis.value = System.currentTimeMillis()
        lastFetchPositionMs.value = positionMsNow
        // A null provider yields a null region, which clears the shown image.
        val imageRegion = provider?.getImage(positionMsNow)
        imageRegionLoaded(imageRegion)
    }
}

// The image width depends on the device type, the height follows the image aspect ratio
@Composable
fun TrickPlay(
    showAtPositionMs: State<Long?>,
    imageBitmapRegion: ImageBitmapRegion?,
    imageWidth: Int,
    imageHeight: Int,
    showBackdrop: Boolean,
    isTv: Boolean,
    isTablet: Boolean,
    modifier: Modifier = Modifier,
) {
    // The card is centred over the label in one column. The caller's modifier, including its
    // translation, applies to both.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Alpha 0 hides the card but keeps its size in layout, so the label does not jump when an
        // image arrives.
        Card(
            modifier = Modifier.alpha(if (imageBitmapRegion != null || showBackdrop) 1f else 0f),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(2.dp, Color.White),
        ) {
            // The width is fixed per device class, while the height follows the aspect ratio
            // below.
            val width = if (isTv) 220.dp else if (isTablet) 268.dp else 218.dp
            val canvasSize = if (imageBitmapRegion == null) {
                // Before an image loads, the ratio comes from the thumbnail size. For example,
                // 288/512 × 220dp gives 123.75dp. A width of zero or less gives a zero height
                // instead of dividing by zero.
                DpSize(width, if (imageWidth <= 0) 0.dp else (imageHeight.toFloat() / imageWidth.toFloat()) * width)
            } else {
                // Once loaded, the region's own ratio sets the height, with the same guard against
                // a zero or negative width.
                DpSize(width, if (imageBitmapRegion.regionWidth <= 0) 0.dp else (imageBitmapRegion.regionHeight.toFloat() / imageBitmapRegion.regionWidth.toFloat()) * width)
            }
            Canvas(
                modifier = Modifier.size(canvasSize)
            ) {
                if (imageBitmapRegion != null) {
                    // Only the region is cut from the source image and scaled into the whole
                    // canvas in pixels.
                    drawImage(
                        image = imageBitmapRegion.imageBitmap,
                        srcOffset = IntOffset(imageBitmapRegion.regionX, imageBitmapRegion.regionY),
                        srcSize = IntSize(imageBitmapRegion.regionWidth, imageBitmapRegion.regionHeight),
                        dstSize = IntSize(canvasSize.width.toPx().roundToInt(), canvasSize.height.toPx().roundToInt()),
                    )
                } else if (showBackdrop) {
                    // A black fill stands in for the image when a backdrop is requested and
                    // nothing is loaded.
                    drawRect(color = Color.Black)
                }
            }
        }
        // The label sits 8dp below the card and shows the staying position.
        TrickPlayPositionLabel(showAtPositionMs, modifier = Modifier.padding(top = 8.dp))
    }
}

/**
 * Formats the position as display text. A null position shows an empty string, which keeps the
 * label in layout.
 */
@Composable
fun TrickPlayPositionLabel(positionMs: State<Long?>, modifier: Modifier = Modifier) {
    Text(
        text = positionMs.value?.timeMsToDisplayString ?: "",
        modifier = modifier,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Shows three columns of previews, each in TV, tablet and mobile sizes. The columns are a black
 * backdrop, a 512×10 size with a hidden card, and a 512×288 size with a hidden card.
 */
@Preview
@Composable
fun PreviewTrickPlay() {
    // A fixed 13 ms position for all preview items.
    val state = mutableLongStateOf(13)
    // Scale 512x288 to 60 percent
    val previewSize = 512 * 0.6f to 288 * 0.6f
    MaterialTheme(typography = playerTypography(FontFamily.SansSerif)) {
        // The box is 307.2 by 172.8 dp, which is 512×288 at 60 percent. The items are placed with
        // graphics layer offsets, not layout.
        Box(Modifier.background(Color(0xAAAAAA)).padding(32.dp).size(previewSize.first.dp, previewSize.second.dp)) {
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 288,
                showBackdrop = true,
                isTv = true,
                isTablet = false,
                modifier = Modifier.graphicsLayer { translationX += 120; translationY += 50 },
            )
            // This is the tablet variant of the first column, using the same backdrop and
            // thumbnail size.
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 288,
                showBackdrop = true,
                isTv = false,
                isTablet = true,
                modifier = Modifier.graphicsLayer { translationX += 120; translationY += 290 },
            )
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 288,
                showBackdrop = true,
                isTv = false,
                isTablet = false,
                modifier = Modifier.graphicsLayer { translationX += 120; translationY += 515 },
            )
            // By choosing a bad image height we can simulate how the image will look once it is loaded
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 10,
                showBackdrop = false,
                isTv = true,
                isTablet = false,
                modifier = Modifier.graphicsLayer { translationX += 750; translationY += 50 },
            )
            // With a 512×10 size, the card height comes out very small, as the ratio rule above
            // gives.
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 10,
                showBackdrop = false,
                isTv = false,
                isTablet = true,
                modifier = Modifier.graphicsLayer { translationX += 750; translationY += 290 },
            )
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 10,
                showBackdrop = false,
                isTv = false,
                isTablet = false,
                modifier = Modifier.graphicsLayer { translationX += 750; translationY += 515 },
            )
            // Hide the image to show that the card won't be covered by it. This shows how the element will be sized.
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 288,
                showBackdrop = false,
                isTv = true,
                isTablet = false,
                modifier = Modifier.graphicsLayer { translationX += 1310; translationY += 50 },
            )
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 288,
                showBackdrop = false,
                isTv = false,
                isTablet = true,
                modifier = Modifier.graphicsLayer { translationX += 1310; translationY += 290 },
            )
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = null,
                imageWidth = 512,
                imageHeight = 288,
                showBackdrop = false,
                isTv = false,
                isTablet = false,
                modifier = Modifier.graphicsLayer { translationX += 1310; translationY += 515 },
            )
        }
    }
}

@Preview
@Composable
fun PreviewTrickPlayImage() {
    // Sixty seconds, so the label shows a non-zero time under the image.
    val state = mutableLongStateOf(60_000)
    MaterialTheme(typography = playerTypography(FontFamily.SansSerif)) {
        Box(Modifier.background(Color(0xAAAAAA)).padding(32.dp)) {
            // The region covers the whole blank bitmap, so the card is drawn at full opacity with
            // the mobile width.
            TrickPlay(
                showAtPositionMs = state,
                imageBitmapRegion = ImageBitmapRegion(
                    imageBitmap = ImageBitmap(512, 288),
                    regionX = 0,
                    regionY = 0,
                    regionWidth = 512,
                    regionHeight = 288,
                ),
                imageWidth = 512,
                imageHeight = 288,
                showBackdrop = false,
                isTv = false,
                isTablet = false,
            )
        }
    }
}

@Preview
@Composable
fun PreviewOnlyTimeLabel() {
    // A zero position, to show how the label looks with no card.
    val state = mutableLongStateOf(0)
    MaterialTheme(typography = playerTypography(FontFamily.SansSerif)) {
        Box(Modifier.background(Color(0xAAAAAA)).padding(32.dp).size(300.dp, 100.dp)) {
            TrickPlayPositionLabel(positionMs = state)
        }
    }
}
