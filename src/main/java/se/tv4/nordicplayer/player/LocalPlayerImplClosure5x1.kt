package se.tv4.nordicplayer.player

/**
 * Selects the playback speed: the given speed when the flag is true,
 * otherwise normal speed (1.0f).
 */
internal class LocalPlayerImplClosure5x1 : suspend (Boolean?, Float) -> Float {
  /**
   * Null counts as false: (null, 2f) gives 1f, (true, 2f) gives 2f.
   */
  override suspend operator fun invoke(b: Boolean?, f: Float): Float = if (b == true) f else 1f
}
