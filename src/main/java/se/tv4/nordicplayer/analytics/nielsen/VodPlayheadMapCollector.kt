/*
 * A collector that converts each optional content time to whole seconds and passes it on, with
 * null staying null.
 */
package se.tv4.nordicplayer.analytics.nielsen

import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.video.ContentTime

class VodPlayheadMapCollector(
    private val collector: FlowCollector<Long?>
) : FlowCollector<ContentTime?> {
    override suspend fun emit(value: ContentTime?) {
        // The conversion truncates rather than rounds, so 2.9 seconds becomes 2.
        collector.emit(value?.value?.inWholeSeconds)
    }
}
