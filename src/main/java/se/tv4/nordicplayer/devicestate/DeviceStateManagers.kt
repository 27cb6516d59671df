/*
 * Combines a background-state manager and an HDMI-disconnection manager behind one
 * DeviceStateManager, so a single destroy call tears both down.
 */
package se.tv4.nordicplayer.devicestate

import android.content.Context
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.player.LocalPlayer

class DeviceStateManagers(
  player: LocalPlayer,
  lifecycle: Lifecycle,
  coroutineScope: CoroutineScope,
  context: Context,
) : DeviceStateManager {

  private val deviceStateManagers: List<DeviceStateManager> = listOf(
    BackgroundStateManager(player, lifecycle, coroutineScope),
    HdmiDisconnectionManager(player, context),
  )

  override fun destroy() {
    // Runs in list order, background manager first.
    deviceStateManagers.forEach {
      it.destroy()
    }
  }
}
