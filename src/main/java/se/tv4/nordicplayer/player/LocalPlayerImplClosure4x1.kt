package se.tv4.nordicplayer.player

/**
 * Combines two flags: true only when the first flag is false and the
 * second one is not true.
 */
internal class LocalPlayerImplClosure4x1 : suspend (Boolean, Boolean?) -> Boolean {
  /**
   * A null second flag does not block, unlike an explicit true.
   */
  override suspend operator fun invoke(paused: Boolean, b: Boolean?): Boolean = !paused && b != true
}
