/*
 * Checks a nullable pause ad against four playback flags. It returns the ad unchanged when all
 * four allow it and null otherwise, as a suspend function value.
 */
package se.tv4.nordicplayer.player

/**
 * Passes the pause ad through only while every showing condition holds.
 */
internal class PauseAdsPauseAdClosure : suspend (PauseAd?, Boolean, Boolean, Boolean, Boolean) -> PauseAd? {
    override suspend fun invoke(
        ad: PauseAd?,
        playbackRealTimeMsEpochNotNull: Boolean,
        isCastingOrPipEnabled: Boolean,
        isAtLiveEdge: Boolean,
        hasPlaybackExpired: Boolean,
    ): PauseAd? =
        ad.takeIf {
            // A null ad stays null whatever the flags are, and casting or an expired playback
            // alone drops the ad.
            playbackRealTimeMsEpochNotNull &&
                !isCastingOrPipEnabled &&
                isAtLiveEdge &&
                !hasPlaybackExpired
        }
}
