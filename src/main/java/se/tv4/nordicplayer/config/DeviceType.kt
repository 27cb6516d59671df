/*
 * Enumerates six device kinds; ClientConfig stores one of them.
 */
package se.tv4.nordicplayer.config

enum class DeviceType {
    MOBILE,
    TABLET,
    TV,
    STB_TELIA,
    STB_DNA,
    CAST,
}
