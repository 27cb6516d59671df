/*
 * Shows a pre-stream countdown screen: a coroutine steps a remembered seconds state down once per
 * second and then calls completed, while each recomposition splits that state into day, hour,
 * minute and second cards. A full-screen background, a text column and, off TV, a back button are
 * stacked inside one Surface. On TV the background is a remote image faded into the dominant color
 * by drawGradientOverlay. Elsewhere it is a blur hash bitmap, sized from what the background Box
 * reports through onGloballyPositioned.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import se.tv4.nordicplayer.R

/**
 * Fallback scale used before the screen is measured, e.g. a 40x23 blur hash bitmap is drawn at
 * 320x184.
 */
private const val BLUR_HASH_DOWNSCALE = 8

@Composable
fun StreamStartCountdown(
  title: String,
  badge: String?,
  countdownSeconds: Long,
  blurHashString: String?,
  imageUrl: String?,
  dominantColor: String?,
  blurHash: BlurHash?,
  completed: () -> Unit,
  closePlayer: () -> Unit,
  modifier: Modifier = Modifier,
  family: FontFamily? = FontFamily.SansSerif,
  uiType: UiType
) {
  // Remembered without a key, so the initial value only comes from the first composition; later
  // changes to countdownSeconds reach it through the effect below.
  val countdown = remember { mutableLongStateOf(countdownSeconds) }
  val isTv = uiType == UiType.TV

  // Keyed on countdownSeconds, so a new value cancels the running loop and restarts it from that
  // number.
  LaunchedEffect(key1 = countdownSeconds) {
    // A negative countdownSeconds gives an empty range, so the state keeps its value and completed
    // runs at once.
    for (i in countdownSeconds downTo 0) {
      countdown.longValue = i
      // No delay after 0, so completed fires right after zero is shown instead of a second later.
      if (i > 0) {
        delay(1000)
      }
    }
    completed()
  }

  // A blank or null string falls back to black; a non-blank string that parseColor can't read
  // throws.
  val color = dominantColor
    ?.takeIf { it.isNotBlank() }
    ?.let { Color(android.graphics.Color.parseColor(it)) }
    ?: Color.Black

  MaterialTheme(
    colorScheme = darkColorScheme(),
    typography = playerTypography(family)
  ) {
    Surface {
      // Starts as null and is filled by the background Box's onGloballyPositioned.
      val size = remember { mutableStateOf<IntSize?>(null) }
      val blurHashBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
      // Restarts whenever the measured size changes; the second argument is the effect body and
      // gets the blur hash inputs plus both state holders.
      LaunchedEffect(
        size.value,
        StreamStartCountdownStreamStartCountdownClosure2x1x1x1(blurHashString, blurHash, size, blurHashBitmap)
      )
      // The caller's modifier is applied here and again to the Column and the back button, so each
      // one gets it.
      Box(
        modifier = modifier
          .fillMaxSize()
          .background(color)
          .onGloballyPositioned {
            size.value = it.size
          }
      ) {
        BackgroundImage(
          isTv = isTv,
          blurHashBitmap = blurHashBitmap.value,
          imageUrl = imageUrl,
          backgroundColor = color,
          size = size.value
        )
      }
      // Drawn after the Box in the same Surface, so it sits on top of the background.
      Column(
        modifier = modifier
          .padding(if (isTv) 100.dp else 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (isTv) Alignment.Start else Alignment.CenterHorizontally
      ) {
        if (badge != null) {
          Text(
            text = badge.uppercase(),
            modifier = Modifier
              .background(Color.White, shape = RoundedCornerShape(6.dp))
              .padding(horizontal = 8.dp, vertical = 6.dp),
            color = Color.Black,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
          )
        }

        Text(
          modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
          text = title,
          style = MaterialTheme.typography.headlineSmall,
          textAlign = TextAlign.Center
        )

        // Integer division, e.g. the preview's 123143 s gives 2052 minutes, 34 hours and 1 day,
        // shown as 1 day 10 h 12 min 23 s.
        val minutes = countdown.longValue / 60
        val hours = minutes / 60
        val days = hours / 24
        // Each card's start padding depends on whether an earlier card is visible, so the first
        // visible card has no leading gap.
        Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = if (isTv) Arrangement.Start else Arrangement.Center,
          modifier = Modifier.fillMaxWidth()
        ) {
          CountdownElement(
            value = days,
            unitRes = R.plurals.time__unit__day,
            modifier = Modifier.padding(
              end = 4.dp,
              start = 0.dp
            )
          )
          // Total hours are checked against days, so at exactly 1 day 0 h this card hides while
          // the minutes card still gets its start gap.
          CountdownElement(
            value = hours % 24,
            unitRes = R.plurals.time__unit__hour,
            modifier = Modifier.padding(
              start = if (days > 0) 4.dp else 0.dp,
              end = 4.dp
            )
          )
          CountdownElement(
            value = minutes % 60,
            unitRes = R.plurals.time__unit__minute,
            modifier = Modifier.padding(
              start = if ((days > 0) || (hours > 0)) 4.dp else 0.dp,
              end = 4.dp
            )
          )
          // Always shown, so the last seconds still show a card when every larger unit has reached
          // 0.
          CountdownElement(
            value = countdown.longValue % 60,
            unitRes = R.plurals.time__unit__second,
            modifier = Modifier.padding(start = 4.dp),
            alwaysShow = true
          )
        }

        Text(
          modifier = Modifier.padding(top = 16.dp),
          text = stringResource(id = R.string.countdown__information),
          style = MaterialTheme.typography.labelMedium,
          textAlign = TextAlign.Center
        )
      }

      // The back button is left out on TV.
      if (!isTv) {
        FocusableTextButton(
          onClick = closePlayer,
          modifier = modifier
            .wrapContentHeight(Alignment.Bottom)
            .padding(
              start = 32.dp,
              end = 32.dp,
              bottom = 72.dp,
              top = 32.dp
            )
        ) {
          Text(text = stringResource(id = R.string.back_to_start))
        }
      }
    }
  }
}

@Composable
private fun CountdownElement(
  value: Long,
  unitRes: Int,
  modifier: Modifier = Modifier,
  alwaysShow: Boolean = false
) {
  // Zero-valued units disappear entirely instead of showing "00", unless alwaysShow is set.
  if (value > 0 || alwaysShow) {
    Card(
      modifier = modifier
        .width(70.dp),
      border = BorderStroke(1.dp, Color.White.copy(alpha = 0.25f)),
      colors = CardDefaults.cardColors(
        containerColor = Color.Black.copy(alpha = 0.4f)
      )
    ) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // Pads to two digits, e.g. 5 shows as "05", while 123 days stays "123".
        Text(
          text = "%02d".format(value),
          style = MaterialTheme.typography.headlineMedium
        )
        // The Long count is narrowed to Int to select the plural form.
        Text(
          modifier = Modifier.alpha(0.5f),
          text = pluralStringResource(id = unitRes, count = value.toInt()),
          style = MaterialTheme.typography.bodyMedium
        )
      }
    }
  }
}

@Composable
fun BackgroundImage(
  isTv: Boolean,
  blurHashBitmap: ImageBitmap?,
  imageUrl: String?,
  backgroundColor: Color,
  size: IntSize?
) {
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopStart
  ) {
    // Non-TV screens draw only the blur hash, and nothing until the bitmap is non-null; TV screens
    // draw only the image URL.
    if (!isTv) {
      blurHashBitmap?.let { bitmap ->
        Canvas(modifier = Modifier.fillMaxSize()) {
          drawImage(
            image = bitmap,
            // Without a measured size, scale the small blur hash bitmap back up
            dstSize = size ?: IntSize(
              width = bitmap.width * BLUR_HASH_DOWNSCALE,
              height = bitmap.height * BLUR_HASH_DOWNSCALE
            )
          )
        }
      }
    } else {
      // Receives width 0 until the size has been measured.
      imageUrl?.let { url ->
        GlideImageProxy(
          url,
          size?.width ?: 0,
          ContentScale.Fit,
          modifier = Modifier
            .fillMaxWidth(0.8f)
            .aspectRatio(16 / 9f)
            .align(Alignment.TopEnd)
            .drawWithContent {
              drawContent()
              drawGradientOverlay(dominantColor = backgroundColor)
            }
        )
      }
    }
  }
}

/**
 * Uses the same color as the screen background, so the image edges fade into the surrounding fill.
 */
fun DrawScope.drawGradientOverlay(
  dominantColor: Color
) {
  // Opaque at x=0 and fading to transparent at 40% of the width; past that point the gradient
  // stays transparent up to the rect's 90% edge. On a 1000 px wide image the fade ends at x=400.
  drawRect(
    brush = Brush.horizontalGradient(
      colors = listOf(
        dominantColor.copy(alpha = 1f),
        Color.Transparent
      ),
      startX = 0f,
      endX = size.width * 0.4f
    ),
    size = Size(
      width = size.width * 0.9f,
      height = size.height
    )
  )
  // Covers the bottom 30% and fades from transparent at 70% of the height to opaque at the bottom
  // edge, e.g. from y=393 to 562 on a 562 px tall image.
  drawRect(
    brush = Brush.verticalGradient(
      colors = listOf(
        Color.Transparent,
        dominantColor.copy(alpha = 1f)
      ),
      startY = size.height * 0.7f,
      endY = size.height
    ),
    topLeft = Offset(x = 0f, y = size.height * 0.7f),
    size = Size(
      width = size.width,
      height = size.height * 0.3f
    )
  )
}

/**
 * Uses UiType.DEFAULT, so the preview shows the non-TV layout; with null blur hash and color it
 * renders on a black background.
 */
@Preview
@Composable
fun PreviewStreamStartCountdown() {
  StreamStartCountdown(
    title = "Manchester City - Inter Milan",
    badge = "Imorgon 20:00",
    countdownSeconds = 123143,
    blurHashString = null,
    imageUrl = null,
    dominantColor = null,
    blurHash = null,
    completed = { },
    closePlayer = { },
    modifier = Modifier.fillMaxSize(),
    uiType = UiType.DEFAULT
  )
}
