/*
 * A suspending callback that ignores its boolean argument and calls start on the provider on every
 * invocation.
 */
package se.tv4.nordicplayer.analytics.nielsen

internal class NielsenAnalyticsProviderClosure1x2(
    private val provider: NielsenAnalyticsProvider
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(isPlaying: Boolean) {
        provider.start()
    }
}
