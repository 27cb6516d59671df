package se.tv4.nordicplayer.player

/**
 * Reacts to the first-frame-rendered flag.
 *
 * Once a frame has been rendered, records the time and clears the
 * ignored exception in the error filtering.
 */
internal class LocalPlayerImplClosure2x1(private val impl: LocalPlayerImpl) : suspend (Boolean) -> Unit {
  override suspend operator fun invoke(rendered: Boolean) {
    // A false value changes nothing; the timestamp and error filter keep their earlier state.
    if (rendered) {
      impl.firstFrameRenderedTimestampMs = System.currentTimeMillis()
      impl.errorFiltering.setIgnoredException(null)
    }
  }
}
