/*
 * Reports a Velnodex session error as a recoverable playback failure by emitting a
 * PlaybackException into the manager's _recoverableError. The exception wraps a
 * VelnodexSessionException whose code is a readable name for the error. It is marked as a silent
 * error, takes the supplied code, and carries the player's state dump as metadata.
 */
package se.tv4.nordicplayer.ads.velnodex

import com.velnodex.admanagement.AnalyticEventObserver
import kotlinx.coroutines.CoroutineScope
import se.tv4.nordicplayer.state.ErrorCategory
import se.tv4.nordicplayer.state.PlaybackException

internal class VelnodexAdBreakManagerEventObserverOnSessionErrorClosure1x1(
    private val manager: VelnodexAdBreakManager,
    private val error: AnalyticEventObserver.SessionError?,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager._recoverableError.emit(
            PlaybackException(
                message = "Velnodex session error: $error",
                cause = VelnodexSessionException(
                    when (error) {
                        // A missing error still produces an exception, named Unknown.
                        null -> "Unknown"
                        AnalyticEventObserver.SessionError.TIMEOUT -> "Timeout"
                        AnalyticEventObserver.SessionError.UNRESOLVED_BREAK -> "UnresolvedBreak"
                        AnalyticEventObserver.SessionError.PARSING_ERROR -> "ParsingError"
                    },
                ),
                category = ErrorCategory.SILENT_ERROR,
                code = code,
                metadata = manager.player.stateDumpForLogging,
            ),
        )
    }
}
