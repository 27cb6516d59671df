/*
 * MediaCodec video renderer that widens the library's output-surface workaround check to more
 * devices, matched by manufacturer or model name.
 */
package se.tv4.nordicplayer.player.renderers

import android.content.Context
import android.os.Build
import android.os.Handler
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

class CustomMediaCodecVideoRenderer(
  context: Context,
  codecAdapterFactory: MediaCodecAdapter.Factory,
  mediaCodecSelector: MediaCodecSelector,
  allowedJoiningTimeMs: Long,
  enableDecoderFallback: Boolean,
  eventHandler: Handler?,
  eventListener: VideoRendererEventListener?,
  maxDroppedFramesToNotify: Int
) : MediaCodecVideoRenderer(
  context,
  codecAdapterFactory,
  mediaCodecSelector,
  allowedJoiningTimeMs,
  enableDecoderFallback,
  eventHandler,
  eventListener,
  maxDroppedFramesToNotify
) {

  /**
   * True when the library's own check matches, or when Build.MANUFACTURER or Build.MODEL equals
   * one of the listed strings, compared ignoring case. A true result makes the renderer
   * reinitialise the codec instead of switching its output surface in place. Any match is enough:
   * a device from a listed manufacturer qualifies whatever its model.
   */
  override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean {
    return super.codecNeedsSetOutputSurfaceWorkaround(name) //Some exoplayer patches
      || Build.MANUFACTURER.equals("Acer", true) //Normal Acer
      || Build.MANUFACTURER.equals("HMD Global", true) //Nokia
      || Build.MANUFACTURER.equals("OUKITEL", true) //OUKITEL
      || Build.MODEL.equals("E5603", true) //Sony Xperia C4 dual
      || Build.MODEL.equals("SM-J330F", true) //Galaxy J3 17
      || Build.MANUFACTURER.equals("Samsung", true) //All samsung phones
      || Build.MANUFACTURER.equals("Huawei", true) //All Huawei phones...
      || Build.MANUFACTURER.equals("Lenovo", true) //Lenovo
      || Build.MANUFACTURER.equals("TCL", true) //TCL (including Alcatel)
  }
}
