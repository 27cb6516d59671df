/*
 * Subtitle decoder factory that delegates to the default factory but reports one TTML codec string
 * as unsupported.
 */
package se.tv4.nordicplayer.player.renderers

import androidx.media3.common.Format
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.extractor.text.SubtitleDecoder

class FilteringSubtitleDecoderFactory: SubtitleDecoderFactory {
  private val decoderFactory: SubtitleDecoderFactory = SubtitleDecoderFactory.DEFAULT

  override fun supportsFormat(format: Format): Boolean {
    // The check is an exact string match, so any other codecs value goes to the default factory.
    if (format.codecs == CODEC_STPP_TTML_IM1I) {
      return false
    }

    return decoderFactory.supportsFormat(format)
  }

  /**
   * Decoders are created by the default factory unchanged.
   */
  override fun createDecoder(format: Format): SubtitleDecoder {
    val subDecoder = decoderFactory.createDecoder(format)
    return subDecoder
  }

  companion object {
    private const val CODEC_STPP_TTML_IM1I = "stpp.ttml.im1i"
  }
}
