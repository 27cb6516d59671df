package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector

/**
 * When content is resumed, executes the seek returned by the seek
 * handler, if there is one.
 */
internal class LocalPlayerImplClosure4x2(
  private val impl: LocalPlayerImpl,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // False values are ignored, and a null handler result means no seek runs.
    if (value) {
      val result = impl.seekHandler.handleContentResumed()
      if (result != null) {
        impl.executeSeek(result)
      }
    }
  }
}
