package se.tv4.nordicplayer.util

import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Performs decoder warm up by warming up decoder paths on a background thread.
 * This is fire and forget and non-blocking.
 */
class DecoderWarmup {

    /**
     * The codec queries block, so they run on the IO dispatcher. The scope is never cancelled, so
     * warmups outlive their caller.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Perform any decoder warm ups.
     */
    fun warmupDecoders() {
        scope.launch {
            // Clearing the cache first makes the lookups below query the codecs instead of
            // returning cached results.
            MediaCodecUtil.clearDecoderInfoCache()
            warmDecoder(MimeTypes.VIDEO_H264, secure = false, tunneling = false)
            warmDecoder(MimeTypes.AUDIO_AAC, secure = false, tunneling = false)
        }
    }

    /**
     * Warms up the preferred decoder for the supplied mime type.
     */
    fun warmDecoder(mimeType: String, secure: Boolean, tunneling: Boolean) {
        // Failures are only logged, so one failing mime type never skips the next lookup or ends
        // the coroutine.
        try {
            Timber.d(" Testing preferred decoder for $mimeType")
            val decoder = MediaCodecUtil.getDecoderInfo(mimeType, secure, tunneling)
            if (decoder != null) {
                Timber.d("  name ${decoder.name} vendor ${decoder.vendor} instances ${decoder.maxSupportedInstances}")
            } else {
                Timber.d("  no decoder available")
            }
        } catch (e: Exception) {
            Timber.d(" error $e")
        }
    }
}
