/*
 * Renders the player's metadata overlays with Compose. A ColumnScope entry point draws nothing for
 * the clip UI type; otherwise it hands the current video's playback to a MetadataDisplay supplied
 * through Overrides. One layout covers on-demand videos (title, description, and a season and
 * episode row), and another covers live channels (logo, programme title, description and time
 * span). Both layouts read LocalUiType to use a wider start padding on TV. Two previews render
 * each layout at 1920x1080 in a dark theme.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.video.PlayVideo
import se.tv4.nordicplayer.video.Video
import se.tv4.nordicplayer.video.VideoType

@Composable
internal fun ColumnScope.Metadata(
  videoState: State<PlayVideo?>,
  overrides: Overrides,
) {
  if (LocalUiType.current == UiType.CLIP) {
    // Metadata is not shown for clips
    return
  }
  // When the state holds null, nothing is drawn. Reading value during composition makes this
  // recompose whenever a new video is set.
  videoState.value?.let { playVideo ->
    with(overrides) { MetadataDisplay(playVideo.videoPlayback) }
  }
}

@Composable
fun VodMetadata(
  video: Video,
) {
  val uiType = LocalUiType.current
  val isTv = uiType == UiType.TV

  Column(
    modifier = Modifier
      .clearAndSetSemantics {} // Ignore for accessibility
      .padding(start = if (isTv) 36.dp else 8.dp, top = 9.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Clips show their own title. Other types prefer the series title and fall back to the video
    // title when seriesTitle is null. For example, seriesTitle "Series" with title "Pilot" shows
    // "Series" here, and "Pilot" appears later in the episode text.
    val title = if (video.type == VideoType.CLIP) {
      video.title
    } else {
      video.seriesTitle ?: video.title
    }

    Text(
      text = title,
      style = MaterialTheme.typography.titleMedium,
    )

    // A missing description is skipped entirely, and a long one is cut to four lines with an
    // ellipsis.
    video.description?.let {
      Text(
        text = it,
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
      )
    }

    Row(
      modifier = Modifier
        .alpha(0.7f)
        .padding(top = 4.dp),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The season label appears only when seasonNumber is non-null.
      video.seasonNumber?.let {
        Text(
          text = stringResource(
            id = R.string.general__season_number,
            it,
          ),
          style = MaterialTheme.typography.bodySmall,
        )

        // The dot is drawn only when both season and episode numbers exist, so a lone season or a
        // lone episode never has a dangling separator.
        video.episodeNumber?.let {
          SeparationDotSmall(
            Modifier
              .align(Alignment.CenterVertically)
              .padding(horizontal = 4.dp),
          )
        }

      }
      // The episode number and the video title are formatted together through one string resource,
      // so a non-clip shows the series title above and the episode title here.
      video.episodeNumber?.let {
        Text(
          text = stringResource(
            id = R.string.episode_number_and_title,
            it,
            video.title,
          ),
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}

@Composable
fun ChannelMetadata(
  channelLogoUrl: String?,
  channelName: String,
  epgTitle: String?,
  epgDescription: String?,
  startTimeString: String?,
  endTimeString: String?,
  imageProxyBaseUrl: String = "https://imageproxy.example",
) {
  val uiType = LocalUiType.current
  val isTv = uiType == UiType.TV

  Column(
    modifier = Modifier
      .clearAndSetSemantics {} // Ignore for accessibility
      .padding(start = if (isTv) 36.dp else 8.dp, top = 9.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    val logoSize = 44.dp
    // Converts the logo size to whole pixels for the current density. For example, 44dp at density
    // 2.0 gives 88, which is passed as the requested image width.
    val width = with(LocalDensity.current) { logoSize.toPx() }.roundToInt()
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // Without a logo URL, the channel name starts at the row edge with no 12dp gap.
      if (channelLogoUrl != null) {
        // Padding comes after size, so the 12dp end gap sits inside the 44dp box and narrows the
        // drawn logo.
        GlideImageProxy(
          dataUrl = channelLogoUrl,
          width = width,
          baseUrl = imageProxyBaseUrl,
          modifier = Modifier.size(logoSize).padding(end = 12.dp),
        )
      }

      Text(
        text = channelName,
        style = MaterialTheme.typography.headlineMedium,
      )
    }

    // The programme title and description are each limited to two lines with an ellipsis.
    epgTitle?.let {
      Text(
        text = it,
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.titleMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }

    epgDescription?.let {
      Text(
        text = it,
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }

    // The time row depends only on the start time, so an end time without a start is never shown.
    if (startTimeString != null) {
      Row(
        modifier = Modifier
          .padding(top = 8.dp)
          .alpha(0.7f),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
      ) {
        Text(
          text = startTimeString,
          style = MaterialTheme.typography.bodySmall,
        )
        // With both values present the row reads, for example, "10:00 - 13:00"; otherwise it shows
        // only the start.
        if (endTimeString != null) {
          Text(
            text = " - ",
            style = MaterialTheme.typography.bodySmall,
          )
          Text(
            text = endTimeString,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }
    }
  }
}

/**
 * The preview video is typed CLIP, so the title line shows "Title" rather than "Series", while the
 * row still shows season 1 and episode 2.
 */
@Preview(device = "spec:width=1920px,height=1080px")
@Composable
fun PreviewMetadata() {
  MaterialTheme(
    colorScheme = darkColorScheme(),
    typography = playerTypography(fontFamily = FontFamily.SansSerif),
  ) {
    // Vod
    VodMetadata(
      video = Video(
        assetId = "",
        durationS = 0.0,
        type = VideoType.CLIP,
        title = "Title",
        seriesTitle = "Series",
        description = "Description",
        seasonNumber = 1,
        episodeNumber = 2,
      ),
    )
  }
}

@Preview(device = "spec:width=1920px,height=1080px")
@Composable
fun PreviewChannelMetadata() {
  MaterialTheme(
    colorScheme = darkColorScheme(),
    typography = playerTypography(fontFamily = FontFamily.SansSerif),
  ) {
    // Live Channel
    ChannelMetadata("", "Channel", "Title", "Description", "10:00", "13:00")
  }
}
