package se.tv4.nordicplayer.state

/**
 * Current playback state.
 */
enum class PlaybackState(val isOngoing: Boolean) {
	/**
	 * Nothing to play
	 */
	UNINITIALISED(false),
	/**
	 * The player is buffering data, but has enough to be able to start playing.
	 */
	BUFFERING(true),
	/**
	 * The player is actively playing.
	 */
	PLAYING(true),
	/**
	 * The player has finished playing.
	 */
	FINISHED(false),
	/**
	 * Playback no longer in invoker's control
	 */
	CLOSED(false),
}
