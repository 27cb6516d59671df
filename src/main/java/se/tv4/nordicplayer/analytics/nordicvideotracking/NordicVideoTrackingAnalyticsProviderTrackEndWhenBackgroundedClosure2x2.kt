/*
 * Suspend function that ignores the end-credits state and returns the position update unchanged.
 * The result is the same update whatever the state is.
 */
package se.tv4.nordicplayer.analytics.nordicvideotracking

import se.tv4.nordicplayer.state.EndCreditsState

internal class NordicVideoTrackingAnalyticsProviderTrackEndWhenBackgroundedClosure2x2 :
    suspend (EndCreditsState, PlaybackPositionUpdate) -> PlaybackPositionUpdate {
    override suspend fun invoke(
        endCreditsState: EndCreditsState,
        playbackPositionUpdate: PlaybackPositionUpdate,
    ): PlaybackPositionUpdate = playbackPositionUpdate
}
