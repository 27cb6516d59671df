package se.tv4.fotbollskanalen.player

import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import java.time.Duration
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.views.standaloneplayer.StandalonePlayerActivity

/** The rules that the app's video jobs rest on, from the app's start and servers of [VideoJobsTest]. */
@RunWith(RobolectricTestRunner::class)
internal class VideoRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jobs = VideoJobsTest()

    @Before
    fun pointTheAppHere() = jobs.pointTheAppHere()

    @After
    fun reset() {
        jobs.reset()
        jobs.shutDownServer()
    }

    @Test
    fun pictureInPictureFollowsTheDeviceAndTheUserAndReleasesAPlayerNothingTookOver() {
        val (main, fragment) = jobs.startAppAndPlay()
        val player = fragment.player!!
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        shadowOf(app).clearNextStartedActivities()

        fragment.onPictureInPictureClicked() // a device without picture-in-picture
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        fragment.onPictureInPictureClicked() // turned off by the user: the app's settings open
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertSame(player, fragment.player)

        // leaving the page for another tab hands its playing video to the standalone player
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        main.get().findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tab_latest
        idle()
        assertEquals(StandalonePlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(player.isDestroyed)

        main.pause().stop() // and no standalone player took it over
        idle()
        assertTrue(player.isDestroyed)
        assertFalse(StandalonePlayerActivity.isVisible())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}
