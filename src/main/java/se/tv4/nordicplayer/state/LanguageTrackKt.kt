@file:JvmName("LanguageTrackKt")

package se.tv4.nordicplayer.state

/** A [LanguageTrack] which represents a state where subtitles are turned off. */
val SubtitlesOff = LanguageTrack()
