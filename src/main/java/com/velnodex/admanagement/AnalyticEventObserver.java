package com.velnodex.admanagement;

/**
 * Observer of the analytic events of a {@link Session}: ad break and advert boundaries, analytic
 * updates, tracking events and errors. Register it with {@link Session#addAnalyticObserver}.
 */
public interface AnalyticEventObserver
{
    /** Errors of the session as a whole. */
    enum SessionError
    {
        /** The session has expired on the server. */
        TIMEOUT,
        /** A placeholder ad break could not be resolved. */
        UNRESOLVED_BREAK,
        /** The analytic data contained errors, see {@link Session#getParsingErrors()}. */
        PARSING_ERROR,
    }

    void onAdvertBreakStart(AdBreak adBreak, Session session);

    void onAdvertBreakEnd(Session session);

    void onAdvertStart(Advert advert, Session session);

    void onAdvertEnd(Session session);

    void onAnalyticUpdate(Session session);

    void onEarlyReturn(AdBreak adBreak, Session session);

    void onSessionError(SessionError error, Session session);

    void onTrackingError(TrackingErrors.Error error, Session session);

    void onTrackingEvent(String type, Session session);
}
