/*
 * Loads the pause ad by fetching the provider's pause ad URI with an HTTP GET on the IO dispatcher
 * and parsing the response into a PauseAd. A missing URI gives null without an error. Any
 * exception from the request or the parse becomes a PA1001 recoverable error and null.
 */
package se.tv4.nordicplayer.ads.ima

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import se.tv4.nordicplayer.ads.PauseAd
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.makeGetHttpRequest

import timber.log.Timber

/**
 * Fetches and parses the pause ad. Any failure is published as a recoverable error and yields null.
 */
internal class ImaAdsProviderLoadPauseAdsClosure2(
    private val provider: ImaAdsProvider,
) : suspend (CoroutineScope) -> PauseAd? {
    override suspend fun invoke(scope: CoroutineScope): PauseAd? =
        with(provider) {
            try {
                // This return exits invoke itself, so no request is made and no error is
                // published.
                val pauseAdsUri = pauseAdsUri ?: return null

                Timber.d("pause Ad Url: $pauseAdsUri")
                val httpTimeoutMs = localPlayer.playerConfig.playerSettings.httpTimeoutMs
                // Both the connect and read timeouts use the configured value, and the parsed
                // value of this block is the method's result.
                withContext(Dispatchers.IO) {
                    val response =
                        pauseAdsUri.toString().makeGetHttpRequest(
                            connectTimeoutMs = httpTimeoutMs,
                            readTimeoutMs = httpTimeoutMs,
                        )
                    parseFreeWheelVASTResp(response)
                }
            } catch (e: Exception) {
                _recoverableError.value = PlaybackException("Failed to load pause ad", e, "PA1001", localPlayer.stateDumpForLogging)
                null
            }
        }
}
