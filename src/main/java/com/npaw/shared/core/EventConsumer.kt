package com.npaw.shared.core

/** Where the core hands an event: the NQS collector, the offline store, or nowhere. */
enum class EventConsumer {
    NQS,
    OFFLINE,
    BLACK_HOLE
}
