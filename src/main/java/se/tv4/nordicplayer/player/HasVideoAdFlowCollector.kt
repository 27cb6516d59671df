/*
 * Emits true when the upstream value, cast to a nullable VideoAd, is present, and false for null.
 */
package se.tv4.nordicplayer.player

import kotlinx.coroutines.flow.FlowCollector

class HasVideoAdFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit((value as VideoAd?) != null)
    }
}
