/*
 * Receives Firebase Cloud Messaging events for the app. A new token resets and reschedules the
 * push-topic worker, and is also handed to Braze. Incoming messages go to Braze first; only
 * messages Braze does not handle and that carry an fcm_deep_link data entry become a local
 * notification. That notification opens the deep link inside this app and is posted on the channel
 * that setupNotificationChannels creates from a string resource. On Android 8.0+ that channel must
 * exist before such notifications can appear.
 */
package se.tv4.fotbollskanalen.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braze.Braze
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.jobservices.PushMessageTopicsWorker
import se.tv4.fotbollskanalen.views.main.MainActivity
import timber.log.Timber

class PushMessageListenerService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("onNewToken: %s", token)

        // Reset and reschedule the push topics worker for the new token
        PushMessageTopicsWorker.run {
            reset(applicationContext)
            scheduleJob(applicationContext)
        }
        // Braze also needs the new token so that its own pushes reach this device.
        Braze.getInstance(applicationContext).registeredPushToken = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("onMessageReceived - remoteMessage: %s", remoteMessage)
        // handleBrazeRemoteMessage returns true when it recognises and consumes a Braze push, so
        // those messages never produce a second notification here.
        if (!BrazeFirebaseMessagingService.handleBrazeRemoteMessage(applicationContext, remoteMessage)) {
            // Data messages without fcm_deep_link are dropped without any notification.
            if (remoteMessage.data.isNotEmpty() && remoteMessage.data.containsKey("fcm_deep_link")) {
                handleFirebaseDataMessage(remoteMessage.data, remoteMessage.collapseKey)
            }
        }
    }

    private fun handleFirebaseDataMessage(data: Map<String, String>, collapseKey: String?) {
        // The title falls back to the app name and the body to empty text when those keys are
        // absent.
        val messageTitle = data["fcm_title"] ?: "Fotbollskanalen"
        val messageBody = data["fcm_body"] ?: ""
        val messageDeepLink = data["fcm_deep_link"]
        val messageCollapseId = data["fcm_collapse_id"]

        Timber.d("Firebase data message: uri=${messageDeepLink}")

        val intent = if (messageDeepLink != null) {
            Intent(Intent.ACTION_VIEW).apply {
                setData(Uri.parse(messageDeepLink))
                // setPackage restricts the VIEW intent to this app, so another app registered for
                // the same URI scheme cannot receive it.
                setPackage(applicationContext.packageName)
                // If the target activity is already on top, it receives the link through
                // onNewIntent instead of a new copy being stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        } else {
            Intent(applicationContext, MainActivity::class.java)
        }

        // Request code 0 is shared by all these notifications. Because intent equality includes
        // the data URI, different deep links still get distinct PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes a matching one, and FLAG_IMMUTABLE is required when
        // targeting Android 12+.
        val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channelId = getNotificationChannelId(applicationContext)
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_stat_notify_fotbollskanalen)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        if (notificationManager.areNotificationsEnabled()) {
            try {
                // Collapse duplicate messages
                val notificationId = messageCollapseId?.hashCode() ?: System.currentTimeMillis().toInt()
                notificationManager.notify(notificationId, notification)
            } catch (e: SecurityException) {
                Timber.e(e, "Notification permission not granted")
            }
        } else {
            Timber.w("Notifications disabled by user")
        }
    }

    companion object {

        private fun getNotificationChannelId(context: Context): String {
            return context.getString(R.string.football_news_channel_id)
        }

        /**
         * Calling this again with the same id does not add a second channel, because the system
         * keeps one channel per id.
         */
        fun setupNotificationChannels(context: Context) {
            // Notification channels are only relevant on Android 8.0+.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            val channelId = getNotificationChannelId(context)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(channelId, "Football News channel",
                    NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Football News channel"
            }
            notificationManager.createNotificationChannel(channel)
            Timber.d("Created notification channel: %s", channelId)
        }
    }
}
