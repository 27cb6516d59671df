package se.tv4.nordicplayer.player

/**
 * Applies playback speed to the ExoPlayer.
 */
internal class LocalPlayerImplClosure5x2(private val impl: LocalPlayerImpl) : suspend (Float) -> Unit {
  override suspend operator fun invoke(f: Float) {
    // Each call is forwarded unchanged, including repeats of the same speed.
    impl.exoPlayerHandler.setPlaybackSpeed(f)
  }
}
