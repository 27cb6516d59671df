/*
 * Turns Velnodex session events into a single launch outcome. An initialised Session goes to
 * onSession, and any other state goes to onError as a VelnodexInitException. The launchHandled
 * flag lets at most one callback fire, and cancel sets it so later events fire none. Every event
 * is still logged.
 */
package se.tv4.nordicplayer.ads.velnodex

import com.velnodex.admanagement.Event
import com.velnodex.admanagement.EventListener
import com.velnodex.admanagement.Session
import timber.log.Timber

public class VelnodexEventListener(
    public val onSession: (Session) -> Unit,
    public val onError: (Exception) -> Unit,
) : EventListener<Session> {
    private var launchHandled = false

    override fun handle(event: Event<Session>?) {
        Timber.d("VelnoDex event: $event")
        val payload = event?.payload
        when (payload?.sessionState) {
            Session.SessionState.INITIALISED -> {
                Timber.d("VelnoDex session initialized, mode: ${payload.sessionMode} playbackUrl: ${payload.playbackUrl}")
                handleSessionInitialised(payload)
            }

            else -> {
                Timber.w("VelnoDex unexpected sessionState: ${payload?.sessionState}")

                if (!launchHandled) {
                    launchHandled = true
                    // A null event or payload gives result code -1, which formats as
                    // ConnectionError.
                    onError(VelnodexInitException(payload?.resultCode ?: -1, payload?.sessionState))
                }
            }
        }
    }

    public fun cancel() {
        launchHandled = true
    }

    private fun handleSessionInitialised(session: Session) {
        if (!launchHandled) {
            launchHandled = true
            onSession(session)
        }
    }
}
