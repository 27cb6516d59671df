package com.velnodex.admanagement;

import com.velnodex.admanagement.net.ProxyResponseHandler;
import com.velnodex.admanagement.net.ProxyServer;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * Class to represent a SessionFactory.
 *
 * <p>
 * A SessionFactory object can used to create Session objects. When the SessionFactory's create()
 * method is called, it will launch a local proxy server that performs IO operations related to the
 * Session. For Android, a SessionFactory supports HLS and DASH playback.
 * <p>
 * The create() method returns a String, which will return an alternate streaming URL. That URL
 * should be used for streaming. This ensures that your player is able to access all types of
 * analytic data.
 * <p>
 * <b>Warning</b>: Keep in mind that the SessionFactory will create an ad management proxy server
 * for each session.
 * <p>
 * Once you are done with all sessions, call the shutdown() method (preferably in your Activity's
 * onDestroy() callback method).
 */

public final class SessionFactory {

    /**
     * All live factories are keyed by session token, and the map is shared statically across
     * threads.
     */
    static final Map<UUID, SessionFactory> mFactories = new ConcurrentHashMap<>();

    private final String mPlayerUrl;
    private final ProxyServer mProxyServer;
    private final Session.SessionMode mMode;

    /**
     * Static factory method to create a session to the given URL (must be LIVE, or DVRLIVE)
     * <p>
     * The Event object will contain a reference to the newly created session
     *
     * @param url
     *          The initial VelnoDex URL
     * @param mode
     *          The requested playback mode (must be LIVE or DVRLIVE)
     * @param properties
     *          The SessionProperties object to use for this session
     * @param handler
     *          An event handler to be notified when the (asynchronously) created session is
     *          available
     * @deprecated  use
     *     {@link #create(String, Session.SessionMode, Session.SessionProperties, EventListener)} instead
     *
     */
    @Deprecated
    public static String create(final String url, final Session.PlaybackMode mode,
                              final Session.SessionProperties properties, final EventListener<Session> handler) {
        Session.SessionMode sessionMode;
        // Any mode other than LIVE or DVRLIVE maps to NONE, which the other create rejects with
        // -12.
        switch (mode) {
            case LIVE:
                sessionMode = Session.SessionMode.LIVE;
                break;
            case DVRLIVE:
                sessionMode = Session.SessionMode.DVRLIVE;
                break;
            default:
                sessionMode = Session.SessionMode.NONE;
                break;
        }
        return create(url, sessionMode, properties, handler);
    }

    /**
     * Static factory method to create a session to the given URL (must be LIVE, or DVRLIVE)
     * <p>
     * The Event object will contain a reference to the newly created session
     *
     * @param url
     *          The initial VelnoDex URL
     * @param mode
     *          The requested playback mode (must be LIVE or DVRLIVE)
     * @param properties
     *          The SessionProperties object to use for this session
     * @param handler
     *          An event handler to be notified when the (asynchronously) created session is
     *          available
     */
    public static String create(final String url, final Session.SessionMode mode,
                              final Session.SessionProperties properties, final EventListener<Session> handler) {
        final AtomicLong startTime = new AtomicLong(System.currentTimeMillis());
        final AtomicLong proxyCreationTime = new AtomicLong();
        final Session.SessionProperties sessionProperties;
        final ProxyServer server;
        final SessionFactory factory;

        // verify that the requested mode is valid
        if (!(mode == Session.SessionMode.LIVE|| mode == Session.SessionMode.DVRLIVE)) {
            handler.handle(new Event<>(
                    dummySession(Session.SessionState.FAILED, -12,
                            mode + " session cannot be created by SessionFactory")));
            return null;
        }

        // catch any malformed URL
        try {
            // toURI also rejects strings that URL accepts but that are not valid URIs, such as
            // ones containing spaces.
            new URL(url).toURI();
        } catch (URISyntaxException | MalformedURLException ex) {
            handler.handle(new Event<>(
                    dummySession(Session.SessionState.FAILED, -3,
                            "******* Malformed URL exception:" + ex.getMessage())));
            return null;
        }
        // From here on, only sessionProperties is used, not the caller's object.
        sessionProperties = new Session.SessionProperties(properties);

        // the token is used as the identifier for the mFactories map.
        if (mFactories.containsKey(sessionProperties.getToken())) {
            handler.handle(new Event<>(dummySession(Session.SessionState.FAILED,
                    -12, "SessionProperties token must be unique")));
            return null;
        }

        // launch the proxy server for monitoring player requests
        final ProxyResponseHandler responseHandler = new ProxyResponseHandler();
        server = ProxyServer.create(null, responseHandler, sessionProperties);

        if (server == null) {
            handler.handle(new Event<>(dummySession(Session.SessionState.FAILED,
                    -12,"Cannot initialise ProxyServer")));
            return null;
        }
        final Session.CreateFromProxyCallback sessionCallback = () -> {
            // Worked example: start 0, proxy ready at 40, request took 300, setup 60. That logs a
            // total of 400. Player delay is logged but not counted in the total.
            long proxySetupTime = proxyCreationTime.get() - startTime.get();
            long playerDelayTime = server.getPlayerRequestReceivedTime() - proxyCreationTime.get();
            long initialHttpRequestTime = server.getInitialHttpRequestTime();
            long sessionSetupTime = System.currentTimeMillis() - server.getInitialHttpRequestEndTime();

            long totalInitialisationTime = proxySetupTime + initialHttpRequestTime + sessionSetupTime;
            YoLog.d(2, Constant.getLogTag(), "initialisation took " + totalInitialisationTime + "ms " + System.lineSeparator() +
                    "- Proxy setup time: " + proxySetupTime + "ms" +System.lineSeparator() +
                    "- Player delay time: " + playerDelayTime + "ms" + System.lineSeparator() +
                    "- HTTP request time: " + initialHttpRequestTime + "ms" + System.lineSeparator() +
                    "- Setup time:" + sessionSetupTime + "ms");
        };

        factory = new SessionFactory(url, server, mode);

        // create a listener for configuring the DAI capable Session object
        server.addListener(event -> {
            // Unless keepProxyAlive is set, the proxy stops after the first player request.
            if(!sessionProperties.getKeepProxyAlive()) {
                server.shutdown();
            }

            if (factory.mMode == Session.SessionMode.LIVE) {
                SessionLive.createFromProxy(
                        handler,
                        sessionProperties,
                        responseHandler.getPlaylistDetails(),
                        event.getPayload(),
                        url,
                        sessionCallback);
            } else if (factory.mMode == Session.SessionMode.DVRLIVE) {
                SessionDVRLive.createFromProxy(
                        handler,
                        sessionProperties,
                        responseHandler.getPlaylistDetails(),
                        event.getPayload(),
                        url,
                        sessionCallback);
            }
        });

        // hold reference to SessionFactory in order to shut down servers
        mFactories.put(sessionProperties.getToken(),factory);
        // The proxy creation time is recorded after the factory is registered. The callback reads
        // it when a player request arrives.
        proxyCreationTime.set(System.currentTimeMillis());
        // return the new player URL
        return factory.getPlayerUrl();
    }

    private static Session dummySession(Session.SessionState status, int resultCode, String errorMsg) {
        YoLog.e(Constant.getLogTag(), errorMsg);
        // A SessionLive with no properties or URL is used only to carry the failure state and
        // code.
        Session s = new SessionLive(null, null);
        s.completeWithStatus(status, resultCode);
        return s;
    }

    /**
     * Shuts down the proxy associated with the specified Session.
     *
     * @param token
     *      The token associated with the SessionFactory to be shutdown
     */
    public static void shutdown(UUID token) {
        // The factory is removed first, so a second call with the same token only logs.
        final SessionFactory factory = mFactories.remove(token);
        if (factory != null) {
            YoLog.d(2, Constant.getLogTag(), "Shutting down SessionFactory " + token);
            factory.mProxyServer.shutdown();
        }
        YoLog.trace("sessionFactoryShutdown");
    }

    /**
     * Shuts down all proxy servers associated with all SessionFactories
     * <p>
     * This method should be called before your activity ends (i.e. at the end of
     * onDestroy())
     */

    public static void shutdown() {

        YoLog.d(2, Constant.getLogTag(), "Shutting down all (" + mFactories.size() +
                ") SessionFactories ");
        for (SessionFactory factory : mFactories.values()) {
            factory.mProxyServer.shutdown();
        }
        // The map is cleared after every proxy has been shut down.
        mFactories.clear();
        YoLog.trace("sessionFactoryShutdown");
    }

    private SessionFactory(String url, ProxyServer server, Session.SessionMode mode) {
        mPlayerUrl = url;
        mProxyServer = server;
        mMode = mode;
        YoLog.trace("sessionFactoryCreate");
        YoLog.d(2,Constant.getLogTag(), "SessionFactory constructed (proxy is listening on port " + mProxyServer.getPort() + ")");
    }

    private String getPlayerUrl() {
        return mProxyServer != null
                ? "http://localhost:" + mProxyServer.getPort() + "/" + mPlayerUrl
                : "";
    }
}
