/*
 * Lists five UI variants as enum constants.
 */
package se.tv4.nordicplayer.ui

enum class UiType {
    DEFAULT,
    TV,
    CLIP,
    SHORTS,
    SHORTS_TV
}
