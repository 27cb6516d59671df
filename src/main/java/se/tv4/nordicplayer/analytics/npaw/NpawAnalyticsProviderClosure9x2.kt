/*
 * Reports the end-credits-started custom event to the provider.
 */
package se.tv4.nordicplayer.analytics.npaw

import se.tv4.nordicplayer.state.EndCreditsState

internal class NpawAnalyticsProviderClosure9x2(
    private val provider: NpawAnalyticsProvider,
) : suspend (EndCreditsState) -> Unit {
    /**
     * The state is not inspected, so every call sends the same event.
     */
    override suspend fun invoke(endCreditsState: EndCreditsState) {
        provider.handleCustomEvent(NpawCustomEvent(NpawCustomEventName.END_CREDITS_STARTED))
    }
}
