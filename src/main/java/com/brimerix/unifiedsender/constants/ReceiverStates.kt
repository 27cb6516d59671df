/*
 * Lists receiver load and initialization milestones, including failure states, and toString gives
 * each as its "ReceiverStates."-prefixed string.
 */
package com.brimerix.unifiedsender.constants

enum class ReceiverStates(val state: String) {
    LoadComplete("ReceiverStates.LoadComplete"),
    LoadFailed("ReceiverStates.LoadFailed"),
    LoadStarted("ReceiverStates.LoadStarted"),
    StreamFailed("ReceiverStates.StreamFailed"),
    StreamInitialized("ReceiverStates.StreamInitialized"),
    ServiceLayerInitialized("ReceiverStates.ServiceLayerInitialized");

    override fun toString(): String = this.state
}
