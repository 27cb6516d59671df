/*
 * Holds ready-made composable row contents for player overlay buttons: ad-label trailing content,
 * a visit-advertiser call-to-action with a right arrow, and a close icon. Each is a val on a
 * singleton object, so every caller gets the same lambda instance.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import se.tv4.nordicplayer.R

internal object PlayerViewComposables {
  /**
   * Draws nothing, for a RowScope slot that must stay empty.
   */
  internal val adLabelEmptyContent: @Composable RowScope.() -> Unit = {}

  /**
   * The 8 dp spacer separates the close-ad icon from whatever comes before it in the row, and the
   * null content description leaves the icon unannounced by screen readers.
   */
  internal val adLabelContent: @Composable RowScope.() -> Unit = {
    Spacer(modifier = Modifier.width(8.dp))
    Icon(
      painter = painterResource(R.drawable.ic_close_ad),
      contentDescription = null,
    )
  }

  /**
   * Passes adLabelContent into AdLabel, so the spacer and icon above appear inside that label.
   */
  internal val focusableTextButtonContent: @Composable RowScope.() -> Unit = {
    AdLabel(adLabelContent)
  }

  internal val ctaButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ad_break_overlay__visit_advertiser))
    Image(
      modifier = Modifier.padding(start = 8.dp),
      painter = painterResource(R.drawable.ic_arrow_right),
      contentDescription = null,
    )
  }

  /**
   * Shows the same text and arrow as ctaButtonContent, but styles the text with labelLarge from
   * the current MaterialTheme instead of the default text style.
   */
  internal val ctaButtonContentWithLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.ad_break_overlay__visit_advertiser),
      style = MaterialTheme.typography.labelLarge,
    )
    Image(
      modifier = Modifier.padding(start = 8.dp),
      painter = painterResource(R.drawable.ic_arrow_right),
      contentDescription = null,
    )
  }

  internal val textButtonCloseContent: @Composable RowScope.() -> Unit = {
    Image(
      painter = painterResource(R.drawable.ng_ic_close_x_filled),
      contentDescription = null,
    )
  }
}
