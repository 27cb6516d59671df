/*
 * Pairs a Video with its startover flag as one value-compared record.
 */
package se.tv4.nordicplayer.video

data class CastableVideo(val video: Video, val hasStartover: Boolean)
