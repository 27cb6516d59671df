/*
 * Packs both arguments, in order, into a Pair; a null second argument stays null.
 */
package se.tv4.nordicplayer.analytics.wire

internal object WireAnalyticsProviderGetPlaybackPositionAndContentDurationClosure4 : suspend (Long, Long?) -> Pair<Long, Long?> {
    override suspend fun invoke(p1: Long, p2: Long?): Pair<Long, Long?> =
        Pair(p1, p2)
}
