/*
 * Maps each video event to the one-letter operation code that logVideo receives as the event type.
 */
package se.tv4.fotbollskanalen.extensions

enum class VideoLogType(val operation: String) {
    PLAY("p"),
    TIMEUPDATE("t"),
    END("e"),
    LOAD("l")
}
