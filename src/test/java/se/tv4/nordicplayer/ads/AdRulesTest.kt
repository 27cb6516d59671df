package se.tv4.nordicplayer.ads

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import se.tv4.nordicplayer.video.AdBreakIndex
import se.tv4.nordicplayer.video.AdIndex
import se.tv4.nordicplayer.video.ContentTime

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    /**
     * A single 10 s preroll ad in a one-ad break. Only the provider type varies between calls.
     */
    private fun ongoingAd(type: AdsProviderType) = InternalAdState.OngoingAd(
        ad = Ad(
            adBreak = AdBreak(type, AdsProviderName.FREE_WHEEL, 0.seconds, AdBreakIndex(0), 1),
            type = AdType.DEFAULT, creativeIndex = AdIndex(0), trackedAdIndex = null, position = AdPosition.PREROLL,
            durationMs = 10_000L, universalAdId = null, campaignId = null, source = AdSource.DEFAULT, title = null,
            clickThroughUri = null,
        ),
        adPositionMs = 0L, showAdLabel = true, rawPosition = null,
    )

    @Test
    fun adImmunityAfterAClientSideBreakRestartsPlaybackOnASeekPastTheNextBreak() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val player = FakeLocalPlayer(playerInit(), playVideo())
        player.upcomingAdBreaks.value = listOf(AdBreakMarker(ContentTime(300.seconds), null))
        // Immunity lasts 60 s, long enough to cover every seek in this test.
        val manager = AdImmunityManager(player, adImmunityTimeMs = 60_000L, coroutineScope = scope)
        // Each state change is run through the main looper so the manager, which collects on
        // Dispatchers.Main, sees it before the next assertion.
        fun adState(state: InternalAdState) {
            player.internalAdState.value = state
            ShadowLooper.idleMainLooper()
        }
        manager.enabled = true
        ShadowLooper.idleMainLooper()

        // No ad break seen yet: a seek past the midroll is left alone
        assertFalse(manager.handleSeek(10_000L, 400_000L))
        // A stitched (SSAI) break does not start ad immunity
        adState(ongoingAd(AdsProviderType.SSAI))
        adState(InternalAdState.NoOngoingAd)
        assertFalse(manager.handleSeek(10_000L, 400_000L))

        // A client-side break ends: immunity starts, a seek over the next break restarts at the target
        adState(ongoingAd(AdsProviderType.CSAI))
        adState(InternalAdState.NoOngoingAd)
        // The seek from 10 s to 400 s jumps the 300 s midroll while immunity is on, so playback
        // restarts at the seek target rather than at the break.
        assertTrue(manager.handleSeek(10_000L, 400_000L))
        assertEquals(listOf<Long?>(400_000L), player.restarts)
        // A seek that skips no break, and a new break within the debounce after the last one, keep playing
        assertFalse(manager.handleSeek(10_000L, 200_000L))
        adState(ongoingAd(AdsProviderType.CSAI))
        // Still one restart: neither the short seek nor the new break added one.
        assertEquals(1, player.restarts.size)

        // Disabled: no restarts at all
        manager.enabled = false
        assertFalse(manager.handleSeek(10_000L, 400_000L))
        // Cancels the manager's collectors so they do not outlive the test.
        scope.cancel()
    }
}
