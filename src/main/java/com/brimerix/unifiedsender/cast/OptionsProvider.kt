/*
 * Builds the Cast framework's global options: the receiver app ID, Android-receiver-compatible
 * launch, the custom ImagePicker, and a media notification with skip, play/pause and stop actions.
 * The companion fields are shared global state that getCastOptions reads on each call, so host
 * code must set them before the options are requested. No additional session providers are
 * offered.
 */
package com.brimerix.unifiedsender.cast

import android.content.Context
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions

class OptionsProvider : com.google.android.gms.cast.framework.OptionsProvider {
  /**
   * These fields are read only inside getCastOptions, so values assigned after a call take effect
   * only on a later call.
   */
  companion object {
    var receiverId: String = ""
    var controlsActivityClassName: String? = null
  }

  override fun getCastOptions(context: Context): CastOptions {
    val options = CastOptions.Builder()
    val launchOptionsBuilder = LaunchOptions.Builder()
    val mediaOptionsBuilder = CastMediaOptions.Builder()
    val notificationOptionsBuilder = NotificationOptions.Builder()
    val actions = listOf(
      MediaIntentReceiver.ACTION_SKIP_NEXT,
      MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
      MediaIntentReceiver.ACTION_STOP_CASTING
    )

    launchOptionsBuilder.setAndroidReceiverCompatible(true)
    mediaOptionsBuilder.setImagePicker(ImagePicker())

    // When no class name is set, neither the expanded controller nor the notification tap target
    // is configured.
    if (controlsActivityClassName != null)
    {
      mediaOptionsBuilder.setExpandedControllerActivityClassName(
        controlsActivityClassName
      )
      notificationOptionsBuilder.setTargetActivityClassName(
        controlsActivityClassName
      )
    }

    // Indexes 1 and 2 choose toggle-playback and stop-casting from the actions list for the
    // compact notification view, so skip-next shows only in the expanded view.
    notificationOptionsBuilder.setActions(actions, intArrayOf(1, 2))
    mediaOptionsBuilder.setNotificationOptions(notificationOptionsBuilder.build())
    options.setLaunchOptions(launchOptionsBuilder.build())
    options.setCastMediaOptions(mediaOptionsBuilder.build())
    options.setReceiverApplicationId(receiverId)

    return options.build()
  }

  override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
    return null
  }
}
