/*
 * Holds two cached composable lambdas, each creating a UI test player and drawing a TimeBar with
 * it, passing false and no-op scrub callbacks. Each is built once with a fixed key and untracked,
 * so callers reuse the same instance.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletons {
  @Suppress("UNCHECKED_CAST")
  internal val lambda1296619422: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -1296619422,
    tracked = false
  ) @Composable {
    val uiTestPlayer = createUiTestPlayer()
    // remember keeps each no-op callback's identity stable across recompositions, so TimeBar
    // receives unchanged parameters.
    val remember = remember {
        { _: OngoingScrub -> }
    }
    val remember1 = remember {
        {}
    }
    TimeBar(
      uiTestPlayer, false, onScrub = remember, onScrubEnd = remember1
    )
  } as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val lambda855613463: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = 855613463,
    tracked = false
  ) @Composable {
    val uiTestPlayer = createUiTestPlayer()
    val remember = remember {
        { _: OngoingScrub -> }
    }
    val remember1 = remember {
        {}
    }
    TimeBar(
      uiTestPlayer, false, onScrub = remember, onScrubEnd = remember1
    )
  } as Function2<Composer, Int, Unit>
}
