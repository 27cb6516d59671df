/*
 * Maps each session manager event to the type string that toString returns; two of these strings
 * also appear in SenderEvents.
 */
package se.tv4.cc3.event.sessionmanager

enum class SessionManagerEvents(val event: String) {
    ConnectionStateChanged("sessionmanager:connectionstatechanged"),
    SessionEnded("sessionmanager:sessionended"),
    SessionStarted("sessionmanager:sessionstarted");

    override fun toString(): String {
        return event
    }

}
