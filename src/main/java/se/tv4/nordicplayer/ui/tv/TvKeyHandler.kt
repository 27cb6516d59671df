/*
 * Maps remote-control key codes to player actions, and to messages for key actions the player
 * currently disallows. handleKeyEvent passes only key-up events to handleKeyUp. handleKeyUp
 * toggles, pauses or plays the player, or calls the optional closePlayer callback on stop, and
 * returns true when it consumed the key. getDisabledKeyActionMessageId separately returns a string
 * resource id that explains why a pause or seek key is blocked, or null when the action is
 * allowed.
 */
package se.tv4.nordicplayer.ui.tv

import android.view.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.player.Player
import timber.log.Timber

internal fun Player.handleKeyEvent(
    event: androidx.compose.ui.input.key.KeyEvent,
    closePlayer: (() -> Unit)? = null,
    showControls: (() -> Unit)? = null,
): Boolean {
    // Key-down and other event types return false, so each press acts once, on release.
    return if (event.type == KeyEventType.KeyUp) {
        handleKeyUp(event.nativeKeyEvent.keyCode, closePlayer, showControls)
    } else {
        false
    }
}

internal fun Player.handleKeyUp(
    keyCode: Int,
    closePlayer: (() -> Unit)? = null,
    showControls: (() -> Unit)? = null,
) = run {
    Timber.d("Key up: $keyCode")
    when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
            if (isPaused.value) play() else pause()
            showControls?.invoke()
            true
        }

        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            pause()
            showControls?.invoke()
            true
        }

        // Unlike the two pause keys, play does not call showControls.
        KeyEvent.KEYCODE_MEDIA_PLAY -> {
            play()
            true
        }

        KeyEvent.KEYCODE_MEDIA_STOP -> {
            closePlayer?.invoke()
            true
        }

        else -> false
    }
}

internal fun Player.getDisabledKeyActionMessageId(keyCode: Int) = when (keyCode) {
    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
        // Comparing with true means a null or false value both yield the message.
        if (canPause.value == true) {
            null
        } else {
            R.string.player__back_button_closes__message
        }
    }

    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND -> {
        if (canSeek.value == true) {
            null
        } else {
            R.string.player__scrubbing_disabled__message
        }
    }

    else -> {
        null
    }
}
