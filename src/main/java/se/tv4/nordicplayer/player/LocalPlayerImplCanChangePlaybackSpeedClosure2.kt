package se.tv4.nordicplayer.player

/**
 * Determines whether playback speed changes are allowed: only when the
 * first flag is false and the second one is exactly false.
 */
internal class LocalPlayerImplCanChangePlaybackSpeedClosure2 : suspend (Boolean, Boolean?) -> Boolean {
  /**
   * A null second flag blocks speed changes, the same as true.
   */
  override suspend operator fun invoke(z: Boolean, b: Boolean?): Boolean = !z && b == false
}
