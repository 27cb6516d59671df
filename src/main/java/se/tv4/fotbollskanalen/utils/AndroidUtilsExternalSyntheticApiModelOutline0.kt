/*
 * Static helpers that each construct or configure one platform object, so callers reach newer APIs
 * through a single call. The overloads share one name and differ only by their parameters. Each
 * one needs a device at the API level where its type or field exists.
 */
package se.tv4.fotbollskanalen.utils

import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.graphics.drawable.Icon
import android.view.WindowManager

// API-level-specific constructors and setters, kept apart from their callers.
object AndroidUtilsExternalSyntheticApiModelOutline0 {
    /**
     * NotificationChannel, and the two types built below it, exist from API 26.
     */
    @JvmStatic
    fun m(
        id: String,
        name: CharSequence,
        importance: Int,
    ): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    fun m(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()

    @JvmStatic
    fun m(
        icon: Icon,
        title: CharSequence,
        contentDescription: CharSequence,
        intent: PendingIntent,
    ): RemoteAction = RemoteAction(icon, title, contentDescription, intent)

    @JvmStatic
    fun m_3() {
    }

    @JvmStatic
    fun m(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int,
    ) {
        // layoutInDisplayCutoutMode exists from API 28.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun `m$1`() {
    }
}
