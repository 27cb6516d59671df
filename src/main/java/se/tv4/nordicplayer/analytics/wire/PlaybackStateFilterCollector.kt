/*
 * Forwards to the wrapped collector only values equal to the PlaybackState fixed at construction,
 * dropping every other emission.
 */
package se.tv4.nordicplayer.analytics.wire

import kotlinx.coroutines.flow.FlowCollector

import se.tv4.nordicplayer.state.PlaybackState

internal class PlaybackStateFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val state: PlaybackState) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if(value == state) collector.emit(value)
    }
}
