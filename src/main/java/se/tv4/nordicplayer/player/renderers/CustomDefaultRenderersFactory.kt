/*
 * Renderers factory that sets decoder behaviour once at construction and then supplies the video
 * and text renderers the player uses. Video renderers are a custom MediaCodec renderer plus any of
 * the VP9, AV1 or FFmpeg extension renderers that can be loaded by reflection, placed before or
 * after it according to the extension mode. Text goes through a single renderer whose subtitle
 * decoder factory rejects one TTML codec.
 */
package se.tv4.nordicplayer.player.renderers

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

class CustomDefaultRenderersFactory(
  context: Context,
  preferSoftwareCodec: Boolean,
  forceAsyncQueuing: Boolean
): DefaultRenderersFactory(context) {

  /**
   * Settings made here apply to every renderer this factory builds later.
   */
  init {
    if (forceAsyncQueuing) {
      forceEnableMediaCodecAsynchronousQueueing()
    }

    // Decoder fallback is always enabled, so a decoder that fails to initialise can be replaced by
    // the next one in the selector's list.
    setEnableDecoderFallback(true)

    if (preferSoftwareCodec) {
      // sortedBy is stable, so software-only decoders move to the front while each group keeps the
      // default order; for example [hwA, swB, hwC] becomes [swB, hwA, hwC].
      setMediaCodecSelector { requestMimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
        val sortedList = MediaCodecSelector.DEFAULT
          .getDecoderInfos(requestMimeType, requiresSecureDecoder, requiresTunnelingDecoder)
          .sortedBy { if (it.softwareOnly) 0 else 1 } // order is important here
        sortedList
      }
    }
  }

  override fun buildVideoRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    allowedVideoJoiningTimeMs: Long,
    out: ArrayList<Renderer>
  ) {
    val codecAdapterFactory = codecAdapterFactory
    out.add(
      CustomMediaCodecVideoRenderer(
        context,
        codecAdapterFactory,
        mediaCodecSelector,
        allowedVideoJoiningTimeMs,
        enableDecoderFallback,
        eventHandler,
        eventListener,
        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
      )
    )

    // With extensions off, the custom MediaCodec renderer is the only video renderer.
    if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
      return
    }

    // Example: if out held only the renderer just added, PREFER gives index 0, so the extensions
    // go ahead of it; any other mode gives index 1, placing them after it.
    var extensionRendererIndex = if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
      out.size - 1 // Insert before MediaCodecVideoRenderer for first pass, so it is chosen first
    } else {
      out.size // Insert at end for second pass, so it is choosen last
    }

    // Set up vp9 extension
    try {
      // The extension is looked up by name, so the build needs no compile-time dependency on it. A
      // missing class is skipped quietly, but any other failure is rethrown as a RuntimeException.
      val clazz: Class<*> =
        Class.forName("androidx.media3.decoder.vp9.LibvpxVideoRenderer")
      val constructor = clazz.getConstructor(
        java.lang.Long.TYPE,
        Handler::class.java,
        VideoRendererEventListener::class.java,
        Int::class.javaPrimitiveType
      )
      val renderer = constructor.newInstance(
        allowedVideoJoiningTimeMs,
        eventHandler,
        eventListener,
        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
      ) as Renderer
      // The post-increment keeps VP9, AV1 and FFmpeg in that relative order at the chosen
      // position.
      out.add(extensionRendererIndex++, renderer)
      Log.i("DefaultRenderersFactory", "Loaded LibvpxVideoRenderer.")
    } catch (e: ClassNotFoundException) {
      // Expected if the app was built without the extension.
    } catch (e: java.lang.Exception) {
      // The extension is present, but instantiation failed.
      throw java.lang.RuntimeException("Error instantiating VP9 extension", e)
    }

    // Set up av1 extension
    try {
      val clazz: Class<*> = Class.forName("androidx.media3.decoder.av1.Libgav1VideoRenderer")
      val constructor = clazz.getConstructor(
        java.lang.Long.TYPE,
        Handler::class.java,
        VideoRendererEventListener::class.java,
        Int::class.javaPrimitiveType
      )
      val renderer = constructor.newInstance(
        allowedVideoJoiningTimeMs,
        eventHandler,
        eventListener,
        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
      ) as Renderer
      out.add(extensionRendererIndex++, renderer)
      Log.i("DefaultRenderersFactory", "Loaded Libgav1VideoRenderer.")
    } catch (e: ClassNotFoundException) {
      // Expected if the app was built without the extension.
    } catch (e: java.lang.Exception) {
      // The extension is present, but instantiation failed.
      throw java.lang.RuntimeException("Error instantiating AV1 extension", e)
    }

    // Set up ffmpeg extension
    try {
      val clazz: Class<*> =
        Class.forName("androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer")
      val constructor = clazz.getConstructor(
        java.lang.Long.TYPE,
        Handler::class.java,
        VideoRendererEventListener::class.java,
        Int::class.javaPrimitiveType
      )
      val renderer = constructor.newInstance(
        allowedVideoJoiningTimeMs,
        eventHandler,
        eventListener,
        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
      ) as Renderer
      // FFmpeg is the last extension tried, so the index is not advanced.
      out.add(extensionRendererIndex, renderer)
      Log.i("DefaultRenderersFactory", "Loaded FfmpegVideoRenderer.")
    } catch (e: ClassNotFoundException) {
      // Expected if the app was built without the extension.
    } catch (e: java.lang.Exception) {
      // The extension is present, but instantiation failed.
      throw java.lang.RuntimeException("Error instantiating FFmpeg extension", e)
    }
  }

  /**
   * extensionRendererMode is ignored here; exactly one TextRenderer is added.
   */
  override fun buildTextRenderers(
    context: Context,
    output: TextOutput,
    outputLooper: Looper,
    extensionRendererMode: Int,
    out: ArrayList<Renderer>
  ) {
    val filteringDecoderFactory = FilteringSubtitleDecoderFactory()
    out.add(TextRenderer(output, outputLooper, filteringDecoderFactory))
  }
}
