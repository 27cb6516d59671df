/*
 * Lists ad event kinds; a click is the only kind declared.
 */
package se.tv4.nordicplayer.ads

enum class AdEventType {
    CLICK
}
