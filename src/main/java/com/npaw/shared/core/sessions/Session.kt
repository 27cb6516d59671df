package com.npaw.shared.core.sessions

/**
 * A collector session: its root token (the FastData token) and its state.
 */
interface Session {
    val root: String
    val state: State
    val isActive: Boolean

    enum class State {
        INIT,
        ACTIVE,
        WILL_STOP,
        STOPPED,
        EXPIRED
    }
}
