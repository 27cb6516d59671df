/*
 * Wraps load error details as an exception, using their message as its own.
 */
package se.tv4.nordicplayer.video

class VideoLoadException(val details: VideoLoadErrorDetails, cause: Throwable?) : Exception(details.message, cause)
