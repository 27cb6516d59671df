package se.tv4.fotbollskanalen.jobservices

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.webkit.CookieManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import se.tv4.fotbollskanalen.utils.Config
import se.tv4.fotbollskanalen.utils.Prefs

/** WorkManager as a new app process starts it: in the process named after the package (Robolectric leaves the name
 *  unset, and WorkManager then runs no work), with no instance left from an earlier test's application. */
internal fun newWorkManager(context: Context) {
    context.applicationInfo.processName = context.packageName
    // Both the delegate and the default instance are cleared. Otherwise getInstance would return
    // the one bound to an earlier test's application.
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
}

/** The device is online: its active network has internet, and the network listeners hear of it. */
internal fun goOnline(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED,
        NET_CAPABILITY_NOT_VPN).forEach { shadowOf(capabilities).addCapability(it) }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // Callbacks that are already registered are told here, not only later readers of the
    // capabilities.
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
}

/** Waits until WorkManager has run the unique [work] once. */
internal fun awaitWork(context: Context, work: String): WorkInfo {
    // This allows at most 200 rounds of about 50 ms, roughly 10 s, before the test fails.
    repeat(200) {
        // Online is reported again each round, so listeners registered since the last round hear
        // of it too.
        goOnline(context)
        shadowOf(Looper.getMainLooper()).idle()
        val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(work).get().single()
        // A retried work shows as ENQUEUED again with at least one attempt made. That state counts
        // as run once, like a finished state.
        if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
        Thread.sleep(50)
    }
    throw AssertionError("$work didn't run")
}

/** The two workers, run by WorkManager through the application's Hilt worker factory as WorkScheduler schedules them. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Before
    fun setUp() {
        newWorkManager(app)
        // Topics left by an earlier test are removed, so the exact set comparisons below see only
        // this test's topics.
        FirebaseMessaging.getInstance().topics.forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
    }

    @After
    fun tearDown() {
        // An info set by one test would carry over to the next, where the retry test expects none.
        AdvertisingIdClient.setInfo(null)
    }

    /** Starts the scheduler, as the main screen does, and waits until [work] has run once. */
    private fun schedule(work: String): WorkInfo {
        WorkScheduler(app).start()
        return awaitWork(app, work)
    }

    private fun siteCookies(vararg cookies: String) =
        cookies.forEach { CookieManager.getInstance().setCookie(Config.instance.host, it) }

    @Test
    fun topicsFollowThePushAndFavoriteCookies() {
        // Each cookie holds comma-separated values that the push worker reads from the site host.
        siteCookies("fk_push_events=goal,android_sound_off", "fk_favorite_leagues=l1", "fk_favorite_teams=t1")
        assertEquals(WorkInfo.State.SUCCEEDED, schedule("PushMessageTopicsWorkerOneShot").state)
        assertEquals(setOf("general", "android", "l1", "t1", "goal-l1", "goal-t1", "breaking_news"),
            FirebaseMessaging.getInstance().topics)
        assertTrue(prefs.pushSoundOff)
        assertFalse(prefs.pushVibrateOff)
        // This cache is filled asynchronously, so it is polled for up to 100 × 50 ms = 5 s.
        repeat(100) { if (prefs.brazePushSettingsCache == null) Thread.sleep(50) }
        assertEquals("breaking_news,favorites_news_enabled", prefs.brazePushSettingsCache)

        // news and breaking news off: the team topics and breaking news go, the match events stay
        siteCookies("fk_push_events=goal,news_toggle_off,breaking_news_toggle_off,android_vibrate_off")
        assertEquals(WorkInfo.State.SUCCEEDED, schedule("PushMessageTopicsWorkerOneShot").state)
        assertEquals(setOf("general", "android", "goal-l1", "goal-t1"), FirebaseMessaging.getInstance().topics)
        assertFalse(prefs.pushSoundOff)
        assertTrue(prefs.pushVibrateOff)
    }

    @Test
    fun advertisingIdAndItsLimitFlagAreStored() {
        // The second argument is the limit-tracking flag.
        AdvertisingIdClient.setInfo(AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", true))
        assertEquals(WorkInfo.State.SUCCEEDED, schedule("AdvertistingIdWorkerOneShot").state)
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", AdvertistingIdWorker.getId(app))
        assertTrue(prefs.limitAdTrackingEnabled)
        assertNull("limited tracking: no id for the ad calls", AdvertistingIdWorker.getUserApprovedId(app))
    }

    @Test
    fun withoutPlayServicesTheAdvertisingIdWorkIsRetriedAndNothingIsStored() {
        // No advertising info is set, so the worker asks for a retry: it is back in ENQUEUED after
        // one attempt.
        val info = schedule("AdvertistingIdWorkerOneShot")
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        // Nothing is stored, so the id stays at its empty default.
        assertEquals("", AdvertistingIdWorker.getId(app))
    }
}
