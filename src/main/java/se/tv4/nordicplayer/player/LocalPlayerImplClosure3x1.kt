package se.tv4.nordicplayer.player

import java.util.concurrent.atomic.AtomicReference
import se.tv4.nordicplayer.state.PlaybackState

/**
 * Tracks buffering periods.
 *
 * When playback state changes to [PlaybackState.BUFFERING], records the
 * start timestamp. When it changes to [PlaybackState.PLAYING], prepends
 * a [BufferTime] entry to the most recent recorded bufferings.
 */
internal class LocalPlayerImplClosure3x1(
  private val currentBufferTimestamp: AtomicReference<Long?>,
  private val impl: LocalPlayerImpl,
) : suspend (PlaybackState) -> Unit {
  override suspend operator fun invoke(state: PlaybackState) {
    when (state) {
      PlaybackState.BUFFERING -> {
        // A repeated BUFFERING overwrites the start, so the span is measured from the latest one.
        currentBufferTimestamp.set(System.currentTimeMillis())
      }
      PlaybackState.PLAYING -> {
        // getAndSet(null) consumes the start, so PLAYING without a preceding BUFFERING adds
        // nothing. The list holds at most 16 entries, newest first.
        currentBufferTimestamp.getAndSet(null)?.let { bufferTimestamp ->
          impl.bufferings = listOf(
            BufferTime(
              impl.exoPlayerHandler.exoPlayer.isPlayingAd,
              bufferTimestamp,
              System.currentTimeMillis(),
            ),
          ) + impl.bufferings.take(15)
        }
      }
      else -> {}
    }
  }
}
