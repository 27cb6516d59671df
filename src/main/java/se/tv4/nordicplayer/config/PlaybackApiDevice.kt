/*
 * Maps each enum constant to a lowercase hyphenated string in value.
 */
package se.tv4.nordicplayer.config

enum class PlaybackApiDevice(val value: String) {
    ANDROID("android"),
    ANDROID_TABLET("android-tablet"),
    ANDROID_TV("android-tv"),
}
