/*
 * Robolectric tests of PushMessageListenerService. Data messages become notifications on the
 * football_news channel, and a tap on one goes through DeepLinkActivity to MainActivity. Messages
 * marked for Braze get no such notification, and a new token goes to Braze and runs the topics
 * work again. service checks that the manifest routes MESSAGING_EVENT to this service and builds a
 * fresh instance on each call.
 */
package se.tv4.fotbollskanalen.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.braze.Braze
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.fotbollskanalen.jobservices.awaitWork
import se.tv4.fotbollskanalen.jobservices.newWorkManager
import se.tv4.fotbollskanalen.utils.Prefs
import se.tv4.fotbollskanalen.views.DeepLinkActivity
import se.tv4.fotbollskanalen.views.main.MainActivity

/** Push messages, delivered to the service the manifest registers for Firebase's MESSAGING_EVENT. */
@RunWith(RobolectricTestRunner::class)
class PushMessageListenerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun service(): PushMessageListenerService {
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // Fails if the manifest routes Firebase's MESSAGING_EVENT to any other service.
        assertEquals(PushMessageListenerService::class.java.name, app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        return Robolectric.buildService(PushMessageListenerService::class.java, event).create().get()
    }

    private fun message(vararg data: Pair<String, String>) = RemoteMessage(mapOf(*data), null)

    @Test
    fun dataMessageNotifiesOnTheNewsChannelAndItsTapOpensTheDeepLinkInMainActivity() {
        val news = arrayOf("fcm_title" to "Mål!", "fcm_body" to "AIK leder", "fcm_deep_link" to "fotbollskanalen://article/42")
        // Two messages with the same collapse id leave one notification; a third with another id
        // makes two.
        service().onMessageReceived(message(*news, "fcm_collapse_id" to "match-1"))
        service().onMessageReceived(message(*news, "fcm_collapse_id" to "match-1"))
        val notification = notifications.allNotifications.single()
        assertEquals("football_news", notification.channelId)
        assertEquals("Mål!", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("AIK leder", notification.extras.getString(Notification.EXTRA_TEXT))

        // The content intent resolves to DeepLinkActivity, which hands the deep link to
        // MainActivity as its data.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DeepLinkActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        val main = shadowOf(Robolectric.buildActivity(DeepLinkActivity::class.java, tap).create().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("fotbollskanalen://article/42", main.dataString)

        service().onMessageReceived(message(*news, "fcm_collapse_id" to "match-2"))
        assertEquals(2, notifications.size())
    }

    @Test
    fun brazePushIsLeftToBrazeAndANewTokenGoesToBrazeAndResyncsTheTopics() {
        // The "_ab" key marks the message as Braze's, so no football_news notification is posted
        // for it.
        service().onMessageReceived(message("_ab" to "true", "fcm_deep_link" to "fotbollskanalen://article/1", "t" to "Braze"))
        assertTrue(notifications.allNotifications.none { it.channelId == "football_news" })

        val prefs = Prefs(app)
        // The stored topics include an extra "old" and hasRepushedTags is set; the topics work
        // that the new token starts replaces them with general, android and breaking_news, as no
        // cookies are set here.
        prefs.currentTopics = "general,android,old"
        prefs.hasRepushedTags = true
        // A fresh WorkManager, so that the work scheduled by onNewToken runs in this test.
        newWorkManager(app)
        service().onNewToken("token-2")
        assertEquals("token-2", Braze.getInstance(app).registeredPushToken)
        awaitWork(app, "PushMessageTopicsWorkerOneShot")
        assertEquals("general,android,breaking_news", prefs.currentTopics)
    }
}
