/*
 * The four kinds of event a pause ad can report.
 */
package se.tv4.nordicplayer.ads

enum class PauseAdEventType {
    Impression,
    Close,
    Click,
    Error
}
