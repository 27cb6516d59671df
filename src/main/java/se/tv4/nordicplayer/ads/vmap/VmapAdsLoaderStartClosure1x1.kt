package se.tv4.nordicplayer.ads.vmap

import androidx.media3.common.AdPlaybackState
import androidx.media3.datasource.DataSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import se.tv4.nordicplayer.ads.EmptyAdResponseException
import se.tv4.nordicplayer.ads.RawAdEvent
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException
import timber.log.Timber

/**
 * Fetches and parses the VMAP, stores it in [VmapAdsLoader.vmap] and notifies listeners, then emits
 * [RawAdEvent.AdManifestLoaded], or [RawAdEvent.AdManifestError] when the VMAP has no ad breaks.
 * On failure, reports a recoverable error, resets the ad playback state and emits a [RawAdEvent.AdManifestError].
 */
internal class VmapAdsLoaderStartClosure1x1(
    private val loader: VmapAdsLoader,
    private val dataSpec: DataSpec,
    private val adsId: Any,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val parsed = loader.vmapService.loadVmap(dataSpec.uri.toString())
            // The VMAP is stored before listeners are notified and the event is emitted, so they
            // observe the new value.
            loader.vmap = parsed
            loader.notifyVastChanged(parsed, adsId)
            loader._rawAdEvents.emit(
                if (parsed.adBreaks.isEmpty()) {
                    // An empty VMAP is still stored and notified, but is reported as a manifest
                    // error.
                    RawAdEvent.AdManifestError(EmptyAdResponseException())
                } else {
                    RawAdEvent.AdManifestLoaded
                },
            )
        } catch (e: Exception) {
            Timber.e(e, "VAST load error for ${dataSpec.uri}")
            // Launched separately, so this path does not suspend on the emission before resetting
            // state.
            loader.coroutineScope.launch {
                loader._recoverableError.emit(
                    PlaybackException(
                        "VAST load error for ${dataSpec.uri}",
                        e,
                        ErrorCategory.SILENT_ERROR,
                        "A1001",
                        mapOf("adUrl" to dataSpec.uri.toString()),
                    ),
                )
            }
            // An AdPlaybackState built from only the adsId has no ad groups, so content plays
            // without ads.
            loader.adPlaybackState = AdPlaybackState(adsId)
            loader._rawAdEvents.emit(RawAdEvent.AdManifestError(e))
        }
    }
}
