/*
 * Lazily builds one IMA ads loader shared by every media item and, for each video, picks the ads
 * provider that consumes the loader's events. IMA ad and error callbacks each launch a coroutine
 * that first joins the previous one, so adEvents and rawAdEvents receive them in arrival order.
 * Errors also set the recoverable-error state that every provider is given. The player is held in
 * exoPlayer: if it is set before the loader exists, it is attached when the loader is built; if
 * set later, it is forwarded. destroy releases the loader only if it was built.
 */
package se.tv4.nordicplayer.ads.ima

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.ads.AdsLoader

import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch

import se.tv4.nordicplayer.ads.ima.freewheel.FreeWheelAdsProvider
import se.tv4.nordicplayer.ads.ima.pulse.PulseAdsProvider
import se.tv4.nordicplayer.ads.ima.testable.TestableAdsProvider
import se.tv4.nordicplayer.config.PlayerInit
import se.tv4.nordicplayer.player.LocalPlayer
import se.tv4.nordicplayer.state.PlaybackException
import se.tv4.nordicplayer.util.getCurrentAdDurationMs
import se.tv4.nordicplayer.util.getCurrentAdGroupTimeMs
import se.tv4.nordicplayer.video.PlayVideo

import timber.log.Timber

@UnstableApi
internal class ImaAdsProviderFactory(
    context: Context,
    coroutineScope: CoroutineScope,
    private val playerInit: PlayerInit,
    private val localPlayer: LocalPlayer,
    private val rawAdEvents: MutableSharedFlow<RawAdEvent>,
) : AdsLoader.Provider {
    /**
     * The lambda runs on the first getAdsLoader call, so the loader is attached to whatever player
     * exoPlayer holds at that moment.
     */
    private val imaAdsLoaderLazy = lazy {
        ImaAdsLoader.Builder(context).apply {
            val settings = ImaSdkFactory.getInstance().createImaSdkSettings().apply {
                language = playerInit.clientConfig.playerLanguageCode
            }
            setImaSdkSettings(settings)
            setEnableContinuousPlayback(true)
            setPlayAdBeforeStartPosition(false)
            // maxBitRateBps is declared further down, but this lambda runs only after
            // construction, so the value is already set; for example, 2500 kbps arrives here as
            // 2,500,000.
            if (maxBitRateBps != null) {
                setMaxMediaBitrate(maxBitRateBps)
            }
            setAdErrorListener { adErrorEvent ->
                with(adErrorEvent.error) {
                    val exception =
                        PlaybackException(
                            "IMA ad error: $errorType, $errorCode, $errorCodeNumber, $message",
                            null,
                            "A1002",
                            localPlayer.getStateDumpForLogging(),
                        )
                    // The StateFlow keeps only the latest error, so a new ad error replaces any
                    // earlier one that providers have not yet read.
                    _recoverableError.value = exception
                }
                // Chain on the previous job so events are emitted in order
                val lastEventJobCopy = lastEventJob
                // The old job is copied into a local first, because reading lastEventJob inside
                // the coroutine would return this new job and make it join itself.
                lastEventJob = coroutineScope.launch {
                    lastEventJobCopy?.join()
                    rawAdEvents.emit(RawAdEvent.ImaErrorEvent(adErrorEvent))
                }
            }
            setAdEventListener { adEvent ->
                Timber.d("Ad event: ${adEvent.type} ${adEvent.ad}")
                val lastEventJobCopy = lastEventJob
                lastEventJob = coroutineScope.launch {
                    lastEventJobCopy?.join()
                    // With no replay, an event emitted while no provider collects is dropped.
                    // While a provider does collect, emit waits until the collector takes the
                    // value, and that wait also holds back every later chained job.
                    adEvents.emit(adEvent.toLocalAdEvent)
                    rawAdEvents.emit(RawAdEvent.ImaAdEvent(adEvent))
                }
            }
        }.build().also { it.setPlayer(exoPlayer) }
    }

    private val imaAdsLoader by imaAdsLoaderLazy

    private val adEvents = MutableSharedFlow<AdEvent>()
    private val _pauseAdEvents = MutableSharedFlow<PauseAdEvent>()
    val pauseAdEvents: SharedFlow<PauseAdEvent> = _pauseAdEvents

    private val _recoverableError = MutableStateFlow<PlaybackException?>(null)
    private val recoverableError: StateFlow<PlaybackException?> = _recoverableError

    /**
     * This is null when there is no ads config or no limit; in that case no bitrate cap is passed
     * to IMA.
     */
    private val maxBitRateBps = playerInit.playerConfig.adsConfig?.maxBitRateKbps?.times(1000)

    /**
     * The tail of the event chain; each new event job joins it before emitting.
     */
    private var lastEventJob: Job? = null

    var exoPlayer: ExoPlayer? = null
        set(value) {
            field = value
            if (imaAdsLoaderLazy.isInitialized()) {
                imaAdsLoader.setPlayer(value)
            }
        }

    fun createAdsProvider(
        coroutineScope: CoroutineScope,
        playVideo: PlayVideo,
    ): ImaAdsProvider? {
        // Only the newest event job is cancelled, so its queued event does not reach the provider
        // created below; older jobs in the chain keep running.
        lastEventJob?.cancel()
        val testAdServerConfig = playerInit.playerConfig.adsConfig?.testAdServerConfig
        val freeWheelAdsConfig = playerInit.playerConfig.adsConfig?.freeWheelAdsConfig
        val freeWheelAdsMetadata = playVideo.videoPlayback.adsMetadata?.freeWheelAdsMetadata
        val pulseAdsConfig = playerInit.playerConfig.adsConfig?.pulseAdsConfig
        val pulseAdsMetadata = playVideo.videoPlayback.adsMetadata?.pulseAdsMetadata
        // FreeWheel is checked first, then Pulse, and each needs both a player config and video
        // metadata. The test server needs only a config. If none of these apply, the video plays
        // without an ads provider.
        return if (freeWheelAdsConfig != null && freeWheelAdsMetadata != null) {
            FreeWheelAdsProvider(
                adEvents.buffer(),
                _pauseAdEvents.buffer(),
                coroutineScope,
                recoverableError,
                localPlayer,
                freeWheelAdsConfig,
                freeWheelAdsMetadata,
                playerInit,
                playVideo,
            )
        } else if (pulseAdsConfig != null && pulseAdsMetadata != null) {
            PulseAdsProvider(
                adEvents.buffer(),
                _pauseAdEvents.buffer(),
                coroutineScope,
                recoverableError,
                localPlayer,
                pulseAdsConfig,
                pulseAdsMetadata,
                playerInit,
                playVideo,
            )
        } else if (testAdServerConfig != null) {
            TestableAdsProvider(
                adEvents.buffer(),
                _pauseAdEvents.buffer(),
                coroutineScope,
                recoverableError,
                localPlayer,
                testAdServerConfig,
                playerInit,
            )
        } else {
            null
        }
    }

    /**
     * Pause-ad events reach providers through the buffered copy of this flow and reach outside
     * collectors through pauseAdEvents.
     */
    suspend fun handlePauseAdEvent(pauseAdEvent: PauseAdEvent) {
        _pauseAdEvents.emit(pauseAdEvent)
    }

    /**
     * The configuration is ignored, so every media item shares the same loader.
     */
    override fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): ImaAdsLoader {
        return imaAdsLoader
    }

    fun destroy() {
        if (imaAdsLoaderLazy.isInitialized()) {
            imaAdsLoader.release()
        }
    }

    /**
     * This is evaluated inside the launched job, so the position and ad timings come from when the
     * job runs, not from when IMA fired the event; each of them is null while no player is set.
     */
    private val com.google.ads.interactivemedia.v3.api.AdEvent.toLocalAdEvent: AdEvent
        get() = AdEvent(
            type = type,
            ad = ad,
            adGroupTimeMs = exoPlayer?.getCurrentAdGroupTimeMs(),
            adPositionMs = exoPlayer?.currentPosition,
            adDurationMs = exoPlayer?.getCurrentAdDurationMs(),
        )
}
