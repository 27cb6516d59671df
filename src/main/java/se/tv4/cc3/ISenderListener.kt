/*
 * Callbacks a sender delivers to its observers; every method has an empty default body, so
 * implementers override only the events they handle.
 */
package se.tv4.cc3

import se.tv4.cc3.event.sender.ConnectionStateChanged
import se.tv4.cc3.event.sender.DevicesChanged
import se.tv4.cc3.event.sender.SessionEnded
import se.tv4.cc3.event.sender.SessionStarted

/*
 * SenderListener:
 * Events that are emitted by the active sender instance
 */
open interface ISenderListener {
  fun onDevicesChanged(event: DevicesChanged) {}
  fun onEnterBackground() {}
  fun onEnterForeground() {}
  fun onConnectionStateChanged(event: ConnectionStateChanged) {}
  fun onSessionEnded(event: SessionEnded) {}
  fun onSessionStarted(event: SessionStarted) {}
}
