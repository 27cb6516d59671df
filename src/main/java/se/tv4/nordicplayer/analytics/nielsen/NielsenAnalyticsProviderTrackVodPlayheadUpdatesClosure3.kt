/*
 * Maps the latest playback second and ad state to the playhead position to report, returning null
 * when no position applies.
 */
package se.tv4.nordicplayer.analytics.nielsen

import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.util.roundedToSeconds

internal class NielsenAnalyticsProviderTrackVodPlayheadUpdatesClosure3 :
    suspend (Long?, InternalAdState?) -> PositionData? {
    override suspend fun invoke(
        playbackTimeSec: Long?,
        adState: InternalAdState?
    ): PositionData? {
        // Non-stitched breaks, filler ads, an uninitialized state and a missing state all yield
        // null; during an ongoing ad, the ad's own offset rounded to seconds is reported with isAd
        // set.
        return when (adState) {
            is InternalAdState.NonStitchedAdBreak,
            InternalAdState.Uninitialized,
            is InternalAdState.FillerAd -> null
            is InternalAdState.OngoingAd -> PositionData(
                position = adState.adPositionMs.roundedToSeconds,
                isAd = true
            )
            // Content position is reported only outside ads, and a null playback time still yields
            // null.
            InternalAdState.NoOngoingAd -> playbackTimeSec?.let {
                PositionData(
                    position = it,
                    isAd = false
                )
            }
            null -> null
        }
    }
}
