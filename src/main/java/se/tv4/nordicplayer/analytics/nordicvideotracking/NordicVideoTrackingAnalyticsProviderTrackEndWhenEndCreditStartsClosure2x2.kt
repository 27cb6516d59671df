package se.tv4.nordicplayer.analytics.nordicvideotracking

import se.tv4.nordicplayer.state.EndCreditsState

/**
 * Combines an end credits state with a position update by keeping only the position update.
 */
internal class NordicVideoTrackingAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x2 :
    suspend (EndCreditsState, PlaybackPositionUpdate) -> PlaybackPositionUpdate {
    /**
     * The state is never read. The update is returned unchanged, whatever credits state came with
     * it.
     */
    override suspend fun invoke(state: EndCreditsState, update: PlaybackPositionUpdate): PlaybackPositionUpdate {
        return update
    }
}
