// Stand-in for Google Cast's SessionManager (play-services-cast-framework, not served by any registry here): starts and
// ends the cast session and tells its listeners. The stand-in connects at once to the device the start intent names
// (or to its one stand-in receiver) and moves the CastContext's cast state along.
package com.google.android.gms.cast.framework;

import android.content.Intent;
import com.google.android.gms.cast.CastDevice;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentCastSession;
    private int sessionCount;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    /** The stand-in has cast sessions only, so {@code sessionClass} is CastSession. */
    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (!listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public void startSession(Intent intent) {
        endCurrentSession(false);
        CastDevice device = CastDevice.getFromBundle(intent.getExtras());
        if (device == null) {
            device = new CastDevice("stand-in-receiver", "Stand-in receiver");
        }
        CastSession session = new CastSession(device, "session-" + ++sessionCount);
        currentCastSession = session;
        castContext.sessionStarted(session);
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        session.setConnected(true);
        castContext.setCastState(CastState.CONNECTED);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }

    /** Ends the session; with {@code stopCasting} the receiver also stops its media. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentCastSession;
        if (session == null) {
            return;
        }
        currentCastSession = null;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnding(session);
        }
        if (stopCasting) {
            session.getRemoteMediaClient().stop();
        }
        session.setConnected(false);
        castContext.sessionEnded();
        castContext.setCastState(CastState.NO_DEVICES_AVAILABLE);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
