package se.tv4.nordicplayer.ui

/**
 * Represents the different state of the StreamLimit flow
 */
enum class StreamLimitFlowState {
    /**
     * StreamLimit flow is not in progress.
     */
    None,

    /**
     * Show location streams.
     */
    Location,

    /**
     * Show logout dialog
     */
    Logout,

    /**
     * This is the last entry; adding entries before it shifts its ordinal.
     */
    LoginAgain
}
