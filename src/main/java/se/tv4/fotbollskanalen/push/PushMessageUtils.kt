/*
 * Wraps the app's push notification settings, which are a sound-off flag, a vibrate-off flag and a
 * one-time flag recording that tags were re-pushed. Each call creates a new Prefs from the given
 * context. Whether notifications are enabled at all comes from the system through
 * NotificationManagerCompat, not from these stored flags.
 */
package se.tv4.fotbollskanalen.push

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import se.tv4.fotbollskanalen.utils.Prefs

import timber.log.Timber

object PushMessageUtils {

    /**
     * Opens the system details screen for this app's package, and any exception is only logged, so
     * the caller gets no sign that it failed.
     */
    fun showSystemNotificationSettings(context: Context) {
        try {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.packageName)
            )
            context.startActivity(intent)
        } catch (exception: Exception) {
            Timber.e(exception, "Failed to launch activity")
        }
    }

    fun setSoundSetting(context: Context, isSoundOff: Boolean) {
        // The stored value is written only when it differs from the current one.
        if (isSoundNotificationOff(context) != isSoundOff) {
            Prefs(context).pushSoundOff = isSoundOff
        }
    }

    fun setVibrateSetting(context: Context, isVibrateOff: Boolean) {
        if (isVibrateNotificationOff(context) != isVibrateOff) {
            Prefs(context).pushVibrateOff = isVibrateOff
        }
    }

    fun isNotificationsEnabled(context: Context): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        return notificationManagerCompat.areNotificationsEnabled()
    }

    fun hasRepushedTags(context: Context): Boolean {
        return Prefs(context).hasRepushedTags
    }

    /**
     * Nothing here clears this flag once it is set.
     */
    fun didRepushTags(context: Context) {
        Prefs(context).hasRepushedTags = true
    }

    fun isSoundNotificationOff(context: Context): Boolean {
        return Prefs(context).pushSoundOff
    }

    fun isVibrateNotificationOff(context: Context): Boolean {
        return Prefs(context).pushVibrateOff
    }
}
