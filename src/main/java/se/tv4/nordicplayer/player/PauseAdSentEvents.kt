package se.tv4.nordicplayer.player

import se.tv4.nordicplayer.ads.PauseAdEventType

internal class PauseAdSentEvents {
    // Latest sent event per ad id, limited to the three most recent ids
    private var sentEvents = ArrayDeque<Pair<String, PauseAdEventType>>(3)

    fun add(id: String, state: PauseAdEventType) {
        // Keeps one entry per id and moves a repeated id to the newest end.
        sentEvents.removeAll { it.first == id }
        sentEvents.addLast(id to state)
        // A fourth id evicts the oldest.
        if (sentEvents.size > 3) {
            sentEvents.removeFirst()
        }
    }

    fun get(id: String): PauseAdEventType? = sentEvents.firstOrNull { it.first == id }?.second
}
