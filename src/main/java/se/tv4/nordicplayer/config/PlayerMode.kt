package se.tv4.nordicplayer.config

/**
 * Represents the different modes in which the player can operate.
 */
enum class PlayerMode {
    /**
     * Used to start playback normally.
     */
    NORMAL,

    /**
     * Used to start playback in preview mode.
     */
    PREVIEW,

    /**
     * Used to play back previously downloaded offline content.
     */
    OFFLINE,
}
