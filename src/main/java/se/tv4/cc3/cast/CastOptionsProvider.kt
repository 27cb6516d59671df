/*
 * Builds the Cast framework configuration when the framework asks this OptionsProvider for it. The
 * configuration holds launch options, media options with the ImagePicker and notification actions,
 * and the receiver application id. The companion object holds process-wide settings that must be
 * assigned before the framework first calls getCastOptions. chromecastWebReceiverId is lateinit
 * and throws if it is read unset, while controlsActivityClassName may stay null.
 */
package se.tv4.cc3.cast

import android.content.Context
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val launchOptions = LaunchOptions.Builder()
            .setAndroidReceiverCompatible(true)
            .build()
        val mediaOptionsBuilder = CastMediaOptions.Builder().setImagePicker(ImagePicker(context))
        // The int array gives indices into the action list for the compact notification view, so
        // that view shows toggle playback and stop casting but not skip next.
        val notificationOptionsBuilder = NotificationOptions.Builder().setActions(
            listOf(
                MediaIntentReceiver.ACTION_SKIP_NEXT,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING
            ), intArrayOf(1, 2)
        )
        val activityClassName = controlsActivityClassName
        // With no class name set, neither an expanded controller activity nor a notification
        // target activity is configured.
        if (activityClassName != null) {
            mediaOptionsBuilder.setExpandedControllerActivityClassName(activityClassName)
            notificationOptionsBuilder.setTargetActivityClassName(activityClassName)
        }

        val notificationOptions = notificationOptionsBuilder.build()
        mediaOptionsBuilder.setNotificationOptions(notificationOptions)

        return CastOptions.Builder()
            .setLaunchOptions(launchOptions)
            .setCastMediaOptions(mediaOptionsBuilder.build())
            .setReceiverApplicationId(chromecastWebReceiverId)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null

    companion object {
        var controlsActivityClassName: String? = null

        lateinit var chromecastWebReceiverId: String
    }
}
