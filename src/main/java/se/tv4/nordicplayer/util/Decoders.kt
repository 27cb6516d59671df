/*
 * Queries MediaCodecUtil on a background IO coroutine for the preferred H.264 video and AAC audio
 * decoders, both non-secure and secure, and logs each result. The decoder info cache is cleared
 * first so the lookups run afresh. For the H.264 lookups it records the decoder's
 * maxSupportedInstances in videoCodecInstances or secureVideoCodecInstances. Both counts stay 0
 * until the launched coroutine has set them.
 */
package se.tv4.nordicplayer.util

import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal object Decoders {
    private val scope = CoroutineScope(Dispatchers.IO)

    var videoCodecInstances = 0
        private set

    var secureVideoCodecInstances = 0
        private set
    fun warmupDecoders() {
        scope.launch {
            MediaCodecUtil.clearDecoderInfoCache()
            warmDecoder(MimeTypes.VIDEO_H264, secure = false, tunneling = false)
            warmDecoder(MimeTypes.AUDIO_AAC, secure = false, tunneling = false)
            warmDecoder(MimeTypes.VIDEO_H264, secure = true, tunneling = false)
            warmDecoder(MimeTypes.AUDIO_AAC, secure = true, tunneling = false)
            Timber.d("Video codec instances: $videoCodecInstances, secure video codec instances: $secureVideoCodecInstances")
        }
    }

    private fun warmDecoder(mimeType: String, secure: Boolean, tunneling: Boolean) {
        try {
            Timber.d(" Testing preferred decoder for $mimeType")
            val decoderInfo = MediaCodecUtil.getDecoderInfo(mimeType, secure, tunneling)
            if (decoderInfo != null) {
                Timber.d("DecoderInfo " + "name ${decoderInfo.name} vendor ${decoderInfo.vendor} mime ${decoderInfo.mimeType} instances ${decoderInfo.maxSupportedInstances}")
            } else {
                Timber.d("  no decoder available")
            }
            // The safe call leaves both counts unchanged when no decoder is found, and AAC results
            // never update them because only the VIDEO_H264 mime type matches.
            if (decoderInfo?.mimeType == MimeTypes.VIDEO_H264) {
                if (secure) {
                    secureVideoCodecInstances = decoderInfo.maxSupportedInstances
                } else {
                    videoCodecInstances = decoderInfo.maxSupportedInstances
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, so one failing lookup does not stop the remaining ones.
            Timber.d(" error $e")
        }
    }
}
