/*
 * Ignores the EndCreditsState argument and returns the Pair argument as is, including a null
 * second value.
 */
package se.tv4.nordicplayer.analytics.wire

import se.tv4.nordicplayer.state.EndCreditsState

internal class WireAnalyticsProviderTrackEndWhenEndCreditStartsClosure2x2 : suspend (EndCreditsState, Pair<Long, Long?>) -> Pair<Long, Long?> {
    override suspend fun invoke(p1: EndCreditsState, p2: Pair<Long, Long?>): Pair<Long, Long?> = p2
}
