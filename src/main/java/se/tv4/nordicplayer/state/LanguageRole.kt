/*
 * Language track roles; two of the three are marked hard of hearing.
 */
package se.tv4.nordicplayer.state

enum class LanguageRole(val isHardOfHearing: Boolean) {
    DEFAULT(false),
    DESCRIBES_MUSIC_AND_SOUND(true),
    OTHER_HARD_OF_HEARING(true)
}
