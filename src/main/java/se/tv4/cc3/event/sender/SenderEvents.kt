/*
 * Maps each sender event to the type string that toString returns.
 */
package se.tv4.cc3.event.sender

enum class SenderEvents(val event: String) {
    ConnectionStateChanged("sender:connectionstatechanged"),
    Destroyed("sender:destroyed"),
    DevicesChanged("sender:deviceschanged"),
    /**
     * These two entries use the sessionmanager strings, so their type matches the
     * SessionManagerEvents entries of the same name.
     */
    SessionEnded("sessionmanager:sessionended"),
    SessionStarted("sessionmanager:sessionstarted"),
    EnterBackground("sender:enterbackground"),
    EnterForeground("sender:enterforeground");

    override fun toString(): String {
        return event
    }
}
