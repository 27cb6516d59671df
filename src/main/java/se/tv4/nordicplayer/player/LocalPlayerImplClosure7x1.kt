package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Collector for seek requests.
 *
 * On each seek request, cancels any ongoing seek job and launches a
 * new seek coroutine, so that successive seeks settle on the latest
 * target.
 */
internal class LocalPlayerImplClosure7x1(
  private val impl: LocalPlayerImpl,
) : FlowCollector<SeekResult?> {
  override suspend fun emit(value: SeekResult?) {
    // A null request is dropped and leaves any ongoing seek running.
    val seekToExecute = value ?: return

    Timber.d("Requested seek: $seekToExecute")

    // Cancel any ongoing seek to prioritise the last seek request
    impl.ongoingSeekJob?.cancel()

    // Launching in the player's scope lets emit return at once, so the next request can cancel
    // this job.
    impl.ongoingSeekJob = impl.coroutineScope.launch {
      impl.executeSeek(seekToExecute)
    }
  }
}
