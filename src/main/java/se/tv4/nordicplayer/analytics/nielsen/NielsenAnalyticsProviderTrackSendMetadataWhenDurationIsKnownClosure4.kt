/*
 * A stateless combining function that returns its content time and ad state unchanged as a Pair,
 * so both values travel downstream together.
 */
package se.tv4.nordicplayer.analytics.nielsen

import se.tv4.nordicplayer.ads.InternalAdState
import se.tv4.nordicplayer.video.ContentTime

internal object NielsenAnalyticsProviderTrackSendMetadataWhenDurationIsKnownClosure4 :
    suspend (ContentTime, InternalAdState) -> Pair<ContentTime, InternalAdState> {
    override suspend fun invoke(time: ContentTime, state: InternalAdState): Pair<ContentTime, InternalAdState> {
        return Pair(time, state)
    }
}
