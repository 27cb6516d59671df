/*
 * Two purposes a language track can serve: default, or describing music and sound.
 */
package se.tv4.nordicplayer.state

enum class LanguageTrackPurpose {
    DEFAULT,
    DESCRIBES_MUSIC_AND_SOUND
}
