/*
 * Stateless helpers over a Context or Fragment: reading the night-mode bits, checking whether
 * notifications can show, reading the app version and a tablet flag from resources, and starting a
 * text share chooser. Each call reads the system afresh, so nothing is cached between calls.
 */
package se.tv4.fotbollskanalen.utils

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import se.tv4.fotbollskanalen.R
import timber.log.Timber

object AndroidUtils {

    fun isDarkMode(context: Context): Boolean {
        // Kotlin's infix and binds tighter than ==, so only the night bits of uiMode are compared;
        // night-no or undefined both give false.
        return context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return false
        }
        // Channels exist only from Android O. There, a single channel set to IMPORTANCE_NONE makes
        // the whole answer false, while an app with no channels still gets true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManagerCompat.notificationChannels.find {
                it.importance == NotificationManager.IMPORTANCE_NONE
            } == null
        } else {
            true
        }
    }

    fun isFragmentInUse(fragment: Fragment?): Boolean {
        // A null fragment counts as not in use, as does one being removed, one that is detached,
        // or one with no activity.
        return fragment?.let { !it.isRemoving && !it.isDetached && it.activity != null } ?: false
    }

    fun getAppVersionString(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName and a missing package both fall back to the same placeholder
            // string.
            return pInfo.versionName ?: "x.x.x"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return "x.x.x"
        }
    }

    fun isTablet(context: Context): Boolean {
        try {
            // If the resource cannot be found, the error is logged and the device is treated as a
            // phone.
            return context.resources.getBoolean(R.bool.isTablet)
        } catch (e: Resources.NotFoundException) {
            Timber.e(e, "isTablet - could not find boolean resource for isTablet")
            return false
        }
    }

    fun share(context: Context, title: String?, url: String?) {

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Title and url may be null, in which case the extras hold null. The chooser is titled
        // with the literal string and is started from whatever context is passed in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        context.startActivity(Intent.createChooser(intent, "Dela!"))
    }
}
