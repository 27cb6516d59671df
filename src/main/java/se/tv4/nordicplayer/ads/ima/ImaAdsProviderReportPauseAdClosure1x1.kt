/*
 * Reports pause ad events for as long as the provider's pauseAdEvents flow is collected, so invoke
 * suspends until that collection ends. Each event picks a tracking URL from its ad by event type
 * and sends an HTTP GET to it on the IO dispatcher. collectLatest cancels any report still running
 * when the next event arrives.
 */
package se.tv4.nordicplayer.ads.ima

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.makeGetHttpRequest

import timber.log.Timber

/**
 * Reports each pause ad event to its tracking URL; a newer event cancels the report still in flight.
 */
internal class ImaAdsProviderReportPauseAdClosure1x1(
    private val provider: ImaAdsProvider,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(provider) {
            pauseAdEvents.collectLatest { event ->
                Timber.d("Collect: $event")
                // LOADED reports to the complete URL. A null from any branch skips the event
                // through the elvis return below.
                val urlToTrack = when (event.type) {
                    PauseAdEventType.LOADED -> event.ad.trackCompleteUrl
                    PauseAdEventType.CLOSE -> event.ad.trackCloseUrl
                    PauseAdEventType.CLICK -> event.ad.trackClickUrl
                    // NOT_FOUND sends no tracking request and only publishes a PA1002 recoverable
                    // error with no cause.
                    PauseAdEventType.NOT_FOUND -> {
                        _recoverableError.value = PlaybackException(
                            message = "Pause Ad Not Found",
                            throwable = null,
                            errorCode = "PA1002",
                            stateDump = localPlayer.stateDumpForLogging,
                        )
                        null
                    }
                } ?: return@collectLatest

                try {
                    val httpTimeout = localPlayer.playerConfig.playerSettings.httpTimeoutMs
                    withContext(Dispatchers.IO) {
                        urlToTrack.makeGetHttpRequest(httpTimeout, httpTimeout)
                    }
                } catch (e: Exception) {
                    // The failure is published instead of thrown, so collection carries on with
                    // the next event.
                    _recoverableError.value = PlaybackException(
                        message = "Failed to report pause ad",
                        throwable = e,
                        errorCode = "PA1003",
                        stateDump = localPlayer.stateDumpForLogging,
                    )
                }
            }
        }
    }
}
