package se.tv4.nordicplayer.analytics.wire

internal class WireAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x3(
    private val provider: WireAnalyticsProvider,
) : suspend (Pair<Long, Long?>) -> Unit {
    override suspend fun invoke(p1: Pair<Long, Long?>) {
        // At end credits the content duration is reported as the playback position
        val duration = p1.second
        // A null duration is sent as position 0 with a null duration.
        provider.trackEvent(WireEventType.SESSION_END, duration ?: 0L, duration)
    }
}
