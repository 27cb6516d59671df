/*
 * Resolves PlaybackStates in two ways: from a state name string, and by merging the sender's
 * current state with the receiver's Cast player state. The string form compares against each
 * constant's toString() and falls back to Unknown. The merging form lets locally driven states win
 * over what the receiver reports.
 */
package com.brimerix.unifiedsender.mappers

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.brimerix.unifiedsender.constants.PlaybackStates
import java.util.EnumSet

class PlaybackStateMapper {
    companion object {
        fun map(playbackState: String?): PlaybackStates {
            return when(playbackState) {
                PlaybackStates.Buffering.toString() -> PlaybackStates.Buffering
                PlaybackStates.Buffered.toString() -> PlaybackStates.Buffered
                PlaybackStates.Idle.toString() -> PlaybackStates.Idle
                PlaybackStates.Loading.toString() -> PlaybackStates.Loading
                PlaybackStates.Paused.toString() -> PlaybackStates.Paused
                PlaybackStates.Playing.toString() -> PlaybackStates.Playing
                PlaybackStates.Seeked.toString() -> PlaybackStates.Seeked
                PlaybackStates.Seeking.toString() -> PlaybackStates.Seeking
                else -> PlaybackStates.Unknown
            }
        }

        /**
         * Buffering and Seeking are kept whatever the receiver says. A current Seeking with a
         * receiver reporting PLAYING stays Seeking, while a current Paused with PLAYING becomes
         * Playing.
         */
        fun map(remoteMediaClient: RemoteMediaClient?, currentPlaybackState: PlaybackStates): PlaybackStates {
            val ignoreReceiverState = EnumSet.of(
                PlaybackStates.Buffering,
                PlaybackStates.Seeking
            )

            if (ignoreReceiverState.contains(currentPlaybackState)) {
                return currentPlaybackState
            }
            return when (remoteMediaClient?.playerState) {
                // Receiver buffering keeps whatever state was current. A null client gives a null
                // player state and so falls to Unknown.
                MediaStatus.PLAYER_STATE_BUFFERING -> currentPlaybackState
                MediaStatus.PLAYER_STATE_IDLE -> PlaybackStates.Idle
                MediaStatus.PLAYER_STATE_PAUSED -> PlaybackStates.Paused
                MediaStatus.PLAYER_STATE_PLAYING -> PlaybackStates.Playing
                MediaStatus.PLAYER_STATE_LOADING -> PlaybackStates.Loading
                else -> PlaybackStates.Unknown
            }
        }
    }
}
