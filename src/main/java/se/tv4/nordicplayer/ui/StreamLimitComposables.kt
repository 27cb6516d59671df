/*
 * Holds the row content for two stream-limit buttons: one to log out other devices, one to keep
 * watching on another device. Both use labelLarge, medium weight and centered text, so the two
 * labels match.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import se.tv4.nordicplayer.R

internal object StreamLimitComposables {

  /**
   * Centering matters when a long localized label wraps onto several lines.
   */
  val logOutContent: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.settings__log_out__log_out_from_other_devices),
      style = MaterialTheme.typography.labelLarge,
      fontWeight = FontWeight.Medium,
      textAlign = TextAlign.Center,
    )
  }

  val continueWatchingContent: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.stream_limit__continue_watching_other_device),
      style = MaterialTheme.typography.labelLarge,
      fontWeight = FontWeight.Medium,
      textAlign = TextAlign.Center,
    )
  }
}
