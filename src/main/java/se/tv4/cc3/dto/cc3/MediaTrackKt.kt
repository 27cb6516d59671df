/*
 * Negative track ID meaning no subtitles, reachable from Java through MediaTrackKt.
 */
@file:JvmName("MediaTrackKt")

package se.tv4.cc3.dto.cc3

const val NO_SUBTITLES_TRACK_ID = -1L
