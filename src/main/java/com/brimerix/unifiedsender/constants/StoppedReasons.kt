/*
 * Lists reasons playback stopped. Unlike the other constant enums, toString gives bare upper-snake
 * codes such as "END_OF_STREAM" with no type-name prefix.
 */
package com.brimerix.unifiedsender.constants

enum class StoppedReasons(val reason: String) {
    AdvertisementSkip("ADVERTISEMENT_SKIP"),
    AdvertisementSwitch("ADVERTISEMENT_SWITCH"),
    EndOfStream("END_OF_STREAM"),
    Error("ERROR"),
    Inactivity("INACTIVITY"),
    Interrupted("INTERRUPTED"),
    NextContentAutomatic("NEXT_CONTENT_AUTOMATIC"),
    NextContentChoice("NEXT_CONTENT_CHOICE"),
    RelatedContentAutomatic("RELATED_CONTENT_AUTOMATIC"),
    RelatedContentChoice("RELATED_CONTENT_CHOICE"),
    User("USER"),
    ConcurrentStreams("CONCURRENT_STREAMS"),
    Unknown("UNKNOWN");

    override fun toString(): String = this.reason
}
