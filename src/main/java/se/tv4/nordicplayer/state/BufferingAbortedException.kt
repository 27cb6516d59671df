package se.tv4.nordicplayer.state

/**
 * This class represents an exception that is thrown while a [PlaybackState.Buffering] is
 * interrupted by a seek or any other operation changing the actual position.
 */
class BufferingAbortedException : Exception()
