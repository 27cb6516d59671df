/*
 * Names where an ad came from: the default source or a programmatic one.
 */
package se.tv4.nordicplayer.ads

enum class AdSource {
    DEFAULT,
    PROGRAMMATIC
}
