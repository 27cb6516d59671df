package se.tv4.nordicplayer.ui

/**
 * Indicates the configuration of the video when [CustomContent] is present
 */
enum class CustomContentVideoAlignment {
    /**
     * The video is moved to the top of the screen
     */
    TOP,
    /**
     * The video is placed above the custom content
     */
    ABOVE_CUSTOM_CONTENT
}
