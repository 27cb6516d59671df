package se.tv4.nordicplayer.player.cast

import kotlinx.coroutines.flow.FlowCollector
import se.tv4.cc3.dto.cc3.VideoProgress

class CastPlayerMap2Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<VideoProgress> {
    override suspend fun emit(value: VideoProgress) {
        // Only live video with an offset below one minute counts
        val isNearBeginning = value.isLiveVideo && value.offsetMs < 60000L
        // An offset of exactly 60000 ms emits false, as does any non-live video.
        collector.emit(isNearBeginning)
    }
}
