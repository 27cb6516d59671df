/*
 * Holds close-icon row content drawn from ic_close_solid with no content description, so
 * accessibility services do not announce the icon.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import se.tv4.nordicplayer.R

internal object StreamStartCountdownComposables {

  internal val closeIconContent: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_close_solid),
      contentDescription = null,
    )
  }
}
