/*
 * Expanded Cast controller screen that adds a Cast route button to its menu and saves the playback
 * position when a Cast session ends. The session listener is added in onResume and removed in
 * onPause. A position is therefore saved only for sessions that end while this screen is in the
 * foreground.
 */
package se.tv4.fotbollskanalen.views.cast

import android.view.Menu

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

import se.tv4.fotbollskanalen.R
import se.tv4.fotbollskanalen.cast.CastHelper
import se.tv4.fotbollskanalen.cast.CastSessionManagerAdapter
import se.tv4.fotbollskanalen.utils.Prefs

class ExpandedControlsActivity : ExpandedControllerActivity() {
    private var castContext: CastContext? = null
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.expanded_controller, menu)
        // Turns the inflated menu item media_route_menu_item into a Cast route button, so the menu
        // must be inflated first.
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    override fun onResume() {
        super.onResume()

        // The context is fetched again on each resume, so the listener is attached to whatever
        // CastContext CastHelper currently returns.
        castContext = CastHelper.getCastContext(applicationContext)
        castContext?.sessionManager?.addSessionManagerListener(
            sessionManagerListener,
            CastSession::class.java
        )
    }

    override fun onPause() {
        super.onPause()

        castContext?.sessionManager?.removeSessionManagerListener(
            sessionManagerListener,
            CastSession::class.java
        )
    }

    private val sessionManagerListener: SessionManagerListener<CastSession> =
        object : CastSessionManagerAdapter() {
            override fun onSessionEnding(castSession: CastSession) {
                // onSessionEnding runs while the remote client still reports its media, and if no
                // media is loaded nothing is saved.
                val mediaInfo = castSession.remoteMediaClient?.mediaInfo
                if (mediaInfo != null) {

                    val remoteMediaClient = castSession.remoteMediaClient
                    // Falls back to 0 ms if the remote client is gone by this point.
                    val progressMs = remoteMediaClient?.approximateStreamPosition ?: 0L

                    val contentId: String = mediaInfo.contentId
                    val prefs = Prefs(applicationContext)
                    prefs.savePosition(contentId, false, progressMs, 0L)
                }
            }
        }
}
