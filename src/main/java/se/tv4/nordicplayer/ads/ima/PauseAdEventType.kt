package se.tv4.nordicplayer.ads.ima

/**
 * Enum for the pause ad event types
 */
enum class PauseAdEventType {
    // Ad loaded and ready to be rendered
    LOADED,

    // The close button was activated
    CLOSE,

    // Click was registered
    CLICK,

    // Ad not found
    NOT_FOUND
}
