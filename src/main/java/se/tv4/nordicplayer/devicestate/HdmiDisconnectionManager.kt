/*
 * Reacts to HDMI audio output going away by pausing the player, or by asking it to close when it
 * cannot pause now. At construction it listens in one of two ways. It uses an AudioManager device
 * callback on the main looper, or the HDMI audio-plug broadcast when no AudioManager is available.
 * Both paths end in invokeHdmiDisconnected.
 */
package se.tv4.nordicplayer.devicestate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.player.canPauseNow
import timber.log.Timber
import java.lang.ref.WeakReference

class HdmiDisconnectionManager(
  private val player: LocalPlayer,
  private val context: Context,
) : DeviceStateManager {

  /**
   * Null when the system service is missing or is not an AudioManager; this value picks the
   * listening path in init.
   */
  private val audioManager: AudioManager? by lazy {
    context.applicationContext.getSystemService(Context.AUDIO_SERVICE).let {
      it as? AudioManager
    }
  }

  private val handler: Handler by lazy {
    Handler(Looper.getMainLooper())
  }

  private val audioDeviceCallback: AudioDeviceCallback by lazy {
    object : AudioDeviceCallback() {
      /**
       * Delivered on the main-looper handler passed at registration.
       */
      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
        super.onAudioDevicesRemoved(removedDevices)

        Timber.d("Devices removed")

        removedDevices?.let { devices ->
          for (device in devices) {
            if (device.type == AudioDeviceInfo.TYPE_HDMI) {
              invokeHdmiDisconnected()

              // Return after the first HDMI match so one removal batch pauses or closes the player
              // at most once.
              return
            }
          }
        }
      }
    }
  }

  private val hdmiBroadcastReceiver: HdmiBroadcastReceiver by lazy {
    HdmiBroadcastReceiver(this)
  }

  init {
    if (audioManager != null) {
      Timber.d("Use audio device callback")

      audioManager?.registerAudioDeviceCallback(audioDeviceCallback, handler)
    } else {
      Timber.d("Use broadcast receiver")

      context.registerReceiver(
        hdmiBroadcastReceiver,
        IntentFilter("android.media.action.HDMI_AUDIO_PLUG"),
      )
    }
  }

  override fun destroy() {
    audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback)
  }

  fun invokeHdmiDisconnected() {
    Timber.d("HDMI disconnected")

    if (player.canPauseNow) {
      player.pause()
    } else {
      player.requestClosePlayer()
    }
  }

  private class HdmiBroadcastReceiver(hdmiDisconnectionManager: HdmiDisconnectionManager) : BroadcastReceiver() {

    /**
     * Weak reference so the registered receiver does not by itself keep the manager reachable.
     */
    private val hdmiDisconnectionManagerRef = WeakReference(hdmiDisconnectionManager)

    override fun onReceive(context: Context?, intent: Intent?) {
      Timber.d("Receive HDMI state broadcast: $intent")

      intent?.let {
        // A missing extra yields -1, which never equals the unplugged value 0, so such intents are
        // ignored.
        val value = it.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", -1)

        if (value == AUDIO_PLUG_STATE_UNPLUGGED) {
          hdmiDisconnectionManagerRef.get()?.invokeHdmiDisconnected()
        }
      }
    }
  }

  companion object {
    private const val AUDIO_PLUG_STATE_UNPLUGGED = 0
  }
}
