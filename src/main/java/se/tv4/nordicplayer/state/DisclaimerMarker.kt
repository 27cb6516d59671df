package se.tv4.nordicplayer.state

/**
 * Markers of different types of disclaimers for player to know when to expose certain events or
 * metadata to view.
 */
sealed interface DisclaimerMarker {

    /**
     * Represents a disclaimer marker for product placements.
     */
    object ProductPlacementsMarker : DisclaimerMarker
}
