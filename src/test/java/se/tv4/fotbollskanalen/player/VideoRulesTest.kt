package se.tv4.fotbollskanalen.player

import android.content.Intent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.tv4.fotbollskanalen.views.cast.CastPlayer

/** The rules that the app's video jobs rest on, on the application that the manifest names. */
@RunWith(RobolectricTestRunner::class)
class VideoRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sessions get() = CastContext.getSharedInstance(app).sessionManager

    @After
    fun endSession() = sessions.endCurrentSession(false)

    @Test
    fun castPlayerRefusesAVideoWithoutAnIdOrASessionAndSendsNothing() {
        val castPlayer = CastPlayer(app).apply { onResume() }
        assertFalse(castPlayer.load("123", "Match", null, false, 0))

        sessions.startSession(Intent())
        assertFalse(castPlayer.load("", "Match", null, false, 0))
        assertNull(sessions.currentCastSession!!.remoteMediaClient.loadRequest)
    }

    @Test
    fun castPlayerLoadsALiveVideoFromTheStartWithItsAdBlockUnseen() {
        sessions.startSession(Intent())
        assertTrue(CastPlayer(app).apply { onResume() }.load("123", null, null, true, 0))

        val load = sessions.currentCastSession!!.remoteMediaClient.loadRequest
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, load.mediaInfo.streamType)
        assertEquals(0L, load.currentTime)
        assertEquals(0, load.mediaInfo.customData.getJSONArray("viewedAdBlocks").length())
        assertFalse(load.mediaInfo.metadata.hasImages())
    }
}
