package se.tv4.nordicplayer.state

/**
 * Model to represent end credited states of the player
 */
enum class EndCreditsState {
    /**
     *  The player is playing media and no end credits of the media has occurred
     */
    END_CREDITS_NOT_STARTED,

    /**
     * The player is currently playing the  end credits of the  media
     */
    END_CREDITS_STARTED,

    /**
     * The end credits of the media have ended
     */
    END_CREDITS_ENDED
}
