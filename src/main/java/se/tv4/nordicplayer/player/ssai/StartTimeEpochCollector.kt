/*
 * Forwards each stream info's live start time in epoch milliseconds to the wrapped collector,
 * sending null when the info or its live section is missing.
 */
package se.tv4.nordicplayer.player.ssai

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.nordicplayer.video.SsaiStreamInfo

public class StartTimeEpochCollector<T : SsaiStreamInfo?>(
    private val collector: FlowCollector<Long?>,
) : FlowCollector<T> {
    public override suspend fun emit(`value`: T) {
        return collector.emit(value?.liveStreamInfo?.startTimeMsEpoch)
    }
}
