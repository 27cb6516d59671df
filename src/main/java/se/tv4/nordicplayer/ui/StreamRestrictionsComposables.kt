/*
 * Provides one composable without parameters that passes the localized scrubbing-disabled message
 * to StreamRestrictionMessage.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import se.tv4.nordicplayer.R

internal object StreamRestrictionsComposables {

  val playerScrubbingDisabledMessage: @Composable () -> Unit = {
    StreamRestrictionMessage(
      stringResource(R.string.player__scrubbing_disabled__message),
    )
  }
}
