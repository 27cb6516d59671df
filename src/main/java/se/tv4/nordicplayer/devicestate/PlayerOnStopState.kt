/*
 * Names three player states (Paused, Playing and Frozen) with no behaviour attached.
 */
package se.tv4.nordicplayer.devicestate

enum class PlayerOnStopState {
  Paused,
  Playing,
  Frozen,
}
