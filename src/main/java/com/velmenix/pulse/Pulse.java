package com.velmenix.pulse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

/**
 * The main class of the Pulse SDK.
 */
public class Pulse {

    /**
     * Holder class, so the single instance is built on first use under class-initialisation
     * locking.
     */
    private static final class InstanceHolder {
        private static final Pulse INSTANCE = new Pulse();
    }

    static Pulse getInstance() {
        return InstanceHolder.INSTANCE;
    }

    AdRequester adRequester;
    EventTracker tracker;
    long lastTimestamp;
    LogListener logListener;
    private static boolean debugMessages;

    private Pulse() {
        super();
        tracker = new EventTracker();
        // logListener is read each time an item is logged, so a listener set later still receives
        // tracker logs.
        tracker.logger.addLogListener(
        new LogListener() {
            @Override
            public final void onLog(LogItem item) {
                 if (Pulse.this.logListener != null) {
                    Pulse.this.logListener.onLog(item);
                }
            }
        });
        // Starts 100 days before construction, so any current time passes the updateTimestamp
        // check.
        Calendar upd = Calendar.getInstance();
        upd.add(Calendar.DAY_OF_MONTH, -100);
        lastTimestamp = upd.getTimeInMillis();
    }

    /**
     * Only moves forward; earlier times are ignored.
     */
    final void updateTimestamp(Calendar now) {
        if (lastTimestamp < now.getTimeInMillis()) {
            lastTimestamp = now.getTimeInMillis();
        }
    }

    /**
     * Provides the client with a listener for Pulse log messages.
     */
    public static void setLogListener(LogListener listener) {
        InstanceHolder.INSTANCE.logListener = listener;
    }

    /**
     * Enables or disables debug logging for the Pulse SDK. This is useful while integrating the
     * Pulse SDK but it should be disabled otherwise as the logs can be quite verbose.
     */
    public static void logDebugMessages(boolean enabled) {
        debugMessages = enabled;
    }

    /**
     * Used to determine if debugging is enabled or not. This can be used by Pulse clients to check
     * if debugging is enabled or not.
     */
    public static boolean isDebuggingEnabled() {
        return debugMessages;
    }

    /**
     * Sets the Pulse host to use for ad requests. The customer calls this function with
     * authentication information they obtain when they sign up for the Pulse SDK. This call
     * must be made once before using any VAST requests.
     *
     * @param host      the Pulse host to use for ad requesting
     * @param networkId the network identifier
     * @param authToken the authentication token corresponding to the network identifier
     */
    public static void setPulseHost(String host, String networkId, String authToken) {
        final Pulse pulse= InstanceHolder.INSTANCE;
        // A malformed host is only logged. The previous adRequester stays (null on a first call),
        // so createSession will then throw.
        try {
            URL url = new URL(host);
            // Each call replaces adRequester and attaches a new forwarding listener to it.
            pulse.adRequester = new AdRequester(url, networkId, authToken);
            pulse.adRequester.logger.addLogListener(new LogListener() {
                @Override
                public final void onLog(LogItem item) {
                    if (pulse.logListener != null) {
                        pulse.logListener.onLog(item);
                    }
                }
            });
        } catch (MalformedURLException e) {
            PulseLog.log("Can't create URL from host string");
            e.printStackTrace();
        }

    }

    /**
     * Static, and replaced by every createSession call.
     */
    private static ContentProgressHandler seekHandler = null;

    /**
     * Creates a Pulse session and returns a PulseSession object that can be used throughout the
     * streaming session.
     *
     * @param metadata        contains metadata holding technical info about the stream
     * @param requestSettings specifies content and ad parameters
     * @return the created session
     */
    public static PulseSession createSession(ContentMetadata metadata, RequestSettings requestSettings) {
        Pulse pulse = InstanceHolder.INSTANCE;
        if (pulse.adRequester == null) {
            throw new RuntimeException("Need to set Pulse host before creating a session.");
        }

        // A null settings argument falls back to default settings.
        if (requestSettings == null) {
            requestSettings = new RequestSettings();
        }

        requestSettings.setPulseIntegrationLevel();
        seekHandler = new SeekModeHandler(pulse);
        seekHandler.setSeekMode(requestSettings.getSeekMode());

        return new PulseSessionImpl(pulse, metadata, requestSettings, seekHandler);
    }


}
