package com.velnodex.admanagement;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.internal.PlaylistPayload;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;

/**
 * Session represents a collection of information modelling a session of Velnodex functionality.
 * <p>
 * This encapsulates the entities that model the full cycle of where a user initiates a playback
 * session, which generally commences when the user clicks on an icon to watch a video on a service,
 * and terminates when the user stops watching the video.
 * </p>
 * <p>
 * The session provides access to the data, configuration and state that allows the developer
 * to build functionality with optional Velnodex features such as client-side beaconing.
 * </p>
 */
public abstract class Session implements PlaybackEventHandler, PlaybackPolicy, AnalyticBroker {
    /**
     * One worker thread, shared by all sessions, runs submitted tasks one at a time in submission
     * order.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static final int BREAK_EVENTS = 1;
    public static final int TIMELINE_EVENTS = 2;
    public static final int INVALID_WINDOW = -1;

    /**
     * These result codes are negative, so they cannot clash with the positive HTTP status codes
     * that getResponseErrorStatus also feeds into the result code.
     */
    public static final int CONNECTION_ERROR = -1;
    public static final int CONNECTION_TIMEOUT = -2;
    public static final int MALFORMED_URL = -3;

    public static final int NO_DVRLIVE = -11;
    public static final int PROXY_ERROR = -12;

    public static final int FALLBACK_URL = -21;
    public static final int PARTIAL_VMAP = -22;
    public static final int UNKNOWN_FORMAT = -20;

    /**
     * SessionState represents the operational states for a {@link Session}
     * <p>
     * Valid states during the lifetime of a {@link Session} are as follows
     * </p>
     * <p>
     * <b>SessionState.INITIALISED</b>
     * <p>
     * This lifecycle state implies that the {@link Session} is in a valid operational state and
     * {@link #getResultCode} will return current health of the session.
     * </p>
     * </p>
     * <p>
     * <b>SessionState.NONE</b>
     * This lifecycle state implies that no attempt was made to initialise this session. This should
     * be the value for a newly initialised {@link Session}.
     * </p>
     * <p>
     * <b>SessionState.FAILED</b>
     * This lifecycle state implies that something has gone wrong during the creation phase,
     * for example the session request failed.
     * </p>
     * <p>
     * <b>SessionState.NO_ANALYTICS</b>
     * This lifecycle state implies that the analytic URL could not be retrieved from the response.
     * Call to {@link #getResultCode} reveals this error.
     * </p>
     * <p>
     * <b>SessionState.SHUTDOWN</b>
     * This lifecycle state implies that a {@link Session} has been shutdown via
     * {@link #shutdown()} or has expired.
     * </p>
     */
    public enum SessionState {
        NONE,           // Initial State
        INITIALISED,    // Web request to initialise the session has completed.
        FAILED,         // Session creation failed
        NO_ANALYTICS,   // VMAP or response did not contain analytic url
        SHUTDOWN,       // Session has been shut down or has expired
    }

    /**
     * PlaybackMode represents the manner in which the asset underpinning the session is being
     * streamed to the device.
     *
     * @deprecated This enum has been superseded by {@link SessionMode}.
     */
    @Deprecated()
    public enum PlaybackMode {
        /** Unknown state, including not yet initialised. */
        NONE,

        /** LIVE 24x7 programme */
        @Deprecated
        LIVE,

        /**
         * DVR content is typically events of a known period with a start and end time.
         */
        DVRLIVE,

        /**
         * Video on demand content.
         */
        VOD
    }

    public enum SessionMode {
        /** Unknown state, including not yet initialised. */
        NONE,

        /** LIVE 24x7 programme */
        @Deprecated
        LIVE,

        /**
         * DVR content is typically events of a known period with a start and end time.
         */
        DVRLIVE,

        /**
         * Video on demand content.
         */
        VOD
    }

    public static final class StreamData {
        int mDuration;
        String mHostNode;
        Date mPdtInitial;
        Date mPdtStart;
        Date mPdtEnd;
        String mHostSuffix;
        String mKeepAliveSuffix;
        String mSdkSuffix;
        String mSessionIdentifier;

        /**
         * setPdtValues parses and sets the initial, start and end program date times.
         *
         * @param pdtInitial
         *            {@link String} containing the initial pdt.
         * @param pdtStart
         *            {@link String} containing the start pdt.
         * @param pdtEnd
         *            {@link String} containing the end pdt.
         */
        public void setPdtValues(String pdtInitial, String pdtStart, String pdtEnd) {
            // If start or end is empty, the method returns before touching any field, so all three
            // keep their earlier values, including the initial one.
            if (TextUtils.isEmpty(pdtStart) || TextUtils.isEmpty(pdtEnd)) return;
            Date start = null;
            Date end = null;

            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            // No time zone is set, so values are read in the device's default zone. parse also
            // accepts text that only begins with a matching date and ignores whatever follows it.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            if (!TextUtils.isEmpty(pdtInitial)) {
                try {
                    // The initial value is parsed first so that the start and end step below can
                    // clear it if that step fails.
                    mPdtInitial = format.parse(pdtInitial);
                } catch (ParseException pe) {
                    mPdtInitial = null;
                }
            }

            try {
                start = format.parse(pdtStart);
                end = format.parse(pdtEnd);
                // When end precedes start, only the initial value is cleared, and start and end
                // keep whatever they held before this call.
                if (end != null && end.before(start)) {
                    YoLog.w(Constant.getLogTag(), "PDT end before start for STREAM");
                    mPdtInitial = null;
                } else {
                    mPdtStart = start;
                    mPdtEnd = end;
                }
            } catch (ParseException pe) {
                YoLog.w(Constant.getLogTag(), "Invalid PDT start or end for STREAM");
                mPdtInitial = null;
                mPdtStart = null;
                mPdtEnd = null;
            }
        }

        public String getSessionIdentifier() {
            return mSessionIdentifier;
        }

        public int getDuration() {
            return mDuration;
        }

        public Date getPdtInitial() {
            return mPdtInitial;
        }

        public Date getPdtStart() {
            return mPdtStart;
        }

        public Date getPdtEnd() {
            return mPdtEnd;
        }

        public String getHostNode() {
            return mHostNode;
        }

        public String getHostSuffix() {
            return mHostSuffix;
        }

        public String getKeepAliveSuffix() {
            return mKeepAliveSuffix;
        }

        public String getSdkSuffix() {
            return mSdkSuffix;
        }
    }

    public static class SessionProperties {
        private int mRequestTimeout = 5000;
        private int mResourceTimeout = 5000;
        private String mUserAgent = "";
        private String mProxyUserAgent = "";
        private boolean mKeepProxyAlive = false;
        private boolean mPrefetchResources = false;
        private boolean mFireHistoricalBeacons = true;
        private boolean mApplyEncryptedTracking = false;
        private int mEventCategories = 0x0;
        private UUID mToken = UUID.randomUUID();
        /**
         * Header names are compared ignoring case, so names that differ only in case share one
         * entry. The latest value wins and the first spelling of the name is kept.
         */
        private final Map<String, String> mCustomHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private boolean mAlignConsecutiveBreaks = true;

        public SessionProperties() {}

        protected SessionProperties(SessionProperties sessionProperties) {
            if (sessionProperties != null) {
                mRequestTimeout = sessionProperties.mRequestTimeout;
                mResourceTimeout = sessionProperties.mResourceTimeout;
                mUserAgent = sessionProperties.mUserAgent;
                mProxyUserAgent = sessionProperties.mProxyUserAgent;
                mKeepProxyAlive = sessionProperties.mKeepProxyAlive;
                mPrefetchResources = sessionProperties.mPrefetchResources;
                mFireHistoricalBeacons = sessionProperties.mFireHistoricalBeacons;
                mApplyEncryptedTracking = sessionProperties.mApplyEncryptedTracking;
                mEventCategories = sessionProperties.mEventCategories;
                mAlignConsecutiveBreaks = sessionProperties.mAlignConsecutiveBreaks;
                mToken = sessionProperties.mToken;
                // Headers are copied into this instance's own map, but the token is the same UUID
                // object.
                mCustomHeaders.putAll(sessionProperties.mCustomHeaders);
            }
        }

        /**
         * setPrefetchResources enables the SDK feature to prefetch resources in advance of the advert being played.
         *
         * @param prefetch
         *            boolean.
         */
        public void setPrefetchResources(boolean prefetch) {
            mPrefetchResources = prefetch;
        }

        /**
         * setFireHistoricalBeacons turns on or off firing of tracking beacons that have appeared in
         * recent ad-breaks.
         * @deprecated This property is deprecated.
         * @param state
         *            boolean whether to fire or not.
         */
        @Deprecated
        public void setFireHistoricalBeacons(boolean state) {
            mFireHistoricalBeacons = state;
        }

        /**
         * setApplyEncryptedTracking globally enable or disable application of encrypted tracking
         * urls as denoted by scheme.
         *
         * @param state
         *            boolean.
         */
        public void setApplyEncryptedTracking(boolean state) {
            mApplyEncryptedTracking = state;
        }

        /**
         * setAlignConsecutiveBreaks globally enable or disable alignment of consecutive breaks.
         * If set to true, an ad break may be aligned with the previous ad break.
         * <p>
         * By default, alignment of consecutive breaks is set to true.
         *
         * @param align state to be set.
         */
        public void setAlignConsecutiveBreaks(boolean align) {
            mAlignConsecutiveBreaks = align;
        }

        /**
         * Used to specify a positive integer that determines how long the SDK should wait before timing out
         * an HTTP request to Velnodex infrastructure.
         * <p>This typically governs the session API request for the creation of a Session.</p>
         *
         * @param timeout an int that details the number of milliseconds before a request fails.
         */
        public void setRequestTimeout(int timeout) {
            mRequestTimeout = timeout;
        }

        /**
         * Used to specify a positive integer that determines how long the SDK should wait before timing out
         * an HTTP request for resources such as beacons.
         *
         * @param timeout an int that details the number of milliseconds before a request fails.
         */
        public void setResourceTimeout(int timeout) {
            mResourceTimeout = timeout;
        }

        /**
         * Used to provide a custom user agent to be sent with HTTP requests.
         *
         * @param agent a String to be used as user agent.
         */
        public void setUserAgent(String agent) {
            mUserAgent = agent;
        }

        /**
         * Used to provide a custom proxy user agent.
         *
         * @param proxyAgent a String to be used as proxy user agent.
         */
        public void setProxyUserAgent(String proxyAgent) {
            mProxyUserAgent = proxyAgent;
        }

        /**
         * Configures if HTTP requests to the proxy server should keep connection alive for subsequent
         * use.
         *
         * @param keepProxyAlive a boolean representing if connections with proxy server should remain open.
         */
        public void setKeepProxyAlive(boolean keepProxyAlive) {
            mKeepProxyAlive = keepProxyAlive;
        }

        /**
         * Excludes event categories from being suppressed by {@link Session#suppressAnalytics(boolean)}.
         *
         * @param category an int representing the event categories to be excluded from suppression.
         */
        public void excludeFromSuppression(int category) {
            mEventCategories = category;
        }

        /**
         * setToken associates a token with the session. Sessions are associated with a random
         * token unless one is provided using this function.
         *
         * @param token UUID instance.
         */
        public void setToken(UUID token) {
            mToken = token;
        }

        /**
         * Configures the SDK so it appends a set of custom HTTP headers to the HTTP requests that it performs.
         *
         * @param customHeaders a non-null {@link Map<String, String>} Map containing HTTP headers and associated
         * values (Key = HTTP header, Value = Value for the associated HTTP header).
         */
        public void setCustomHttpHeaders(final Map<String, String> customHeaders) {
            // The map is cleared before copying, so the new set fully replaces the old one. A null
            // map, or a null header name that this comparator cannot compare, makes putAll throw
            // after the old headers are already gone.
            mCustomHeaders.clear();
            mCustomHeaders.putAll(customHeaders);
        }

        /**
         * setDebugFlags enables logging for the indicated debug categories
         *
         * @param flags
         * integer with each bit specifying the debug flag to enable.
         */
        public static void setDebugFlags(int flags) {
            YoLog.setDebugFlags(flags);
        }

        /**
         * getDebugFlags returns the current debug flags.
         *
         * @return an int with each bit specifying an enabled debug flag
         */
        public static int getDebugFlags() {
            return YoLog.getDebugFlags();
        }

        /**
         * getPrefetchResources reports the state of SDK resource prefetching.
         *
         * @return boolean. True if enabled, otherwise false.
         */
        public boolean getPrefetchResources() {
            return mPrefetchResources;
        }

        /**
         * getFireHistoricalBeacons reports the state of setting regarding whether to fire
         * historical ad-break beacons.
         * @deprecated This property is deprecated.
         * @return boolean whether historical ad-break beacons will be fired
         */
        @Deprecated
        public boolean getFireHistoricalBeacons() {
            return mFireHistoricalBeacons;
        }

        /**
         * getAlignConsecutiveBreaks reports the state of alignment of consecutive breaks.
         *
         * @return a boolean representing the state of alignment of consecutive breaks.
         */
        public boolean getAlignConsecutiveBreaks() {
            return mAlignConsecutiveBreaks;
        }

        /**
         * getApplyEncryptedTracking reports the state of velnodex encrypted tracking feature.
         *
         * @return a boolean representing the state of velnodex encrypted tracking feature.
         */
        public boolean getApplyEncryptedTracking() {
            return mApplyEncryptedTracking;
        }

        /**
         * getConsecutiveBreakTolerance reports the tolerance allowed when aligning consecutive breaks.
         *
         * @deprecated Use {@link #getAlignConsecutiveBreaks()} to find out whether alignment is enabled.
         *
         * @return always 0.
         */
        @Deprecated
        public int getConsecutiveBreakTolerance() {
            return 0;
        }

        /**
         * @deprecated Has no effect.
         */
        @Deprecated
        public void setConsecutiveBreakTolerance(int tolerance) {}

        /**
         * getRequestTimeout retrieves the configured timeout used when performing HTTP request to
         * Velnodex infrastructure.
         *
         * @return an int value describing milliseconds counted out before connection will fail.
         */
        public int getRequestTimeout() {
            return mRequestTimeout;
        }

        /**
         * getResourceTimeout retrieves the configured timeout used when performing a HTTP request for resources.
         *
         * @return an int value describing milliseconds counted out before connection will fail.
         */
        public int getResourceTimeout() {
            return mResourceTimeout;
        }

        /**
         * getUserAgent retrieves the configured user agent.
         *
         * @return a String that is the user agent string.
         */
        public String getUserAgent() {
            return mUserAgent;
        }

        /**
         * getProxyUserAgent retrieves the configured proxy user agent.
         *
         * @return a String that is the proxy user agent string.
         */
        public String getProxyUserAgent() {
            return mProxyUserAgent;
        }

        /**
         * getKeepProxyAlive retrieves whether connections with the proxy server are kept alive.
         *
         * @return <b>boolean</b> true if connections are kept alive.
         */
        public boolean getKeepProxyAlive() {
            return mKeepProxyAlive;
        }

        /**
         * getExcludedCategories returns the event categories excluded from suppression.
         *
         * @return int representing the excluded categories.
         */
        public int getExcludedCategories() {
            return mEventCategories;
        }

        /**
         * getToken returns the UUID assigned to the session.
         *
         * @return UUID instance.
         */
        public UUID getToken() {
            return mToken;
        }

        /**
         * getCustomHttpHeaders returns custom HTTP headers assigned to the session.
         *
         * @return a non-null {@link Map<String, String>} containing the custom HTTP headers
         */
        public Map<String, String> getCustomHttpHeaders() {
            // This returns the live map, not a copy, so changes made through it affect these
            // properties and every request built from them afterwards.
            return mCustomHeaders;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("\n--------------- SessionProperties ---------------\n")
                    .append(" timeout: ").append(mRequestTimeout).append("\n")
                    .append(" resourceTimeout: ").append(mResourceTimeout).append("\n")
                    .append(" keepProxyAlive: ").append(mKeepProxyAlive).append("\n")
                    .append(" userAgent: ").append(mUserAgent).append("\n")
                    .append(" proxyUserAgent: ").append(mProxyUserAgent).append("\n")
                    .append(" prefetchResources: ").append(mPrefetchResources).append("\n")
                    .append(" fireHistoricalBeacons: ").append(mFireHistoricalBeacons).append("\n")
                    .append(" applyEncryptedTracking: ").append(mApplyEncryptedTracking).append("\n")
                    .append(" excludeFromSuppression: ").append(mEventCategories).append("\n")
                    .append(" alignConsecutiveBreaks: ").append(mAlignConsecutiveBreaks).append("\n")
                    .append(" token: ").append(mToken).append("\n")
                    .append(" customHeaders: ").append(mCustomHeaders.isEmpty() ? "NONE" : mCustomHeaders).toString();
        }
    }

    interface CreateFromProxyCallback {
        void sessionCreationDone();
    }

    /**
     * Each single call on these lists is synchronised on the list itself, which is a separate lock
     * from the session monitor used by the synchronized methods.
     */
    final List<AdBreak> mLinearAdBreaks = Collections.synchronizedList(new ArrayList<>());
    final List<AdBreak> mNonLinearAdBreaks = Collections.synchronizedList(new ArrayList<>());
    final List<AdBreak> mDisplayAdBreaks = Collections.synchronizedList(new ArrayList<>());
    Map<String, Pod> mPods = Collections.synchronizedMap(new HashMap<>());

    private final SessionProperties mSessionProperties;
    private ReportsManager mReportsManager;
    private AnalyticPayload mLastAnalyticUpdate;
    private String mAnalyticsUrl;
    private boolean mPlaybackBuffering = false;
    private boolean mPlaying = false;
    private String mIdentifier = "";
    private String mPlaybackUrl;
    private AdBreak mCurrentAdBreak;
    private Advert mCurrentAdvert;
    private long mPlayhead = 0;
    private long mLastPlayed = 0;
    private long mLastTraced = 0;
    private SessionState mSessionState = SessionState.NONE;
    private int mResultCode = 0;
    PlaybackPolicyHandler mPolicyHandler = null;
    PlaybackPolicyHandler mDefaultPlaybackPolicyHandler = null;
    private int mTargetDuration = 11000;

    final ParsingErrors mParsingErrors = new ParsingErrors();

    /**
     * Session base constructor assigns internal {@link SessionProperties} according to the parameterised
     * argument and initialises a {@link ReportsManager} instance that raises tracking error callbacks
     * as errors occur.
     *
     * @param properties SessionProperties instance.
     */
    Session(SessionProperties properties) {
        // The properties are copied, including a fresh header map, so changes the caller makes to
        // its own SessionProperties afterwards do not reach this session. A null argument yields
        // all defaults with a new random token.
        mSessionProperties = new SessionProperties(properties);
        // The lambda looks up getReportsManager() each time an error is raised instead of
        // capturing this instance. After setReportsManager replaces the manager, errors still
        // reach the current one.
        mReportsManager = new ReportsManager(mSessionProperties, sessionError ->
                getReportsManager().raiseTrackingErrorCallback(sessionError, this));
        // getSessionMode() is abstract and is called here before any subclass constructor body has
        // run. Overrides must return a value that does not depend on subclass fields.
        Log.d(Constant.getLogTag(), String.format("Velnodex AdManagement SDK for Android v%s (%s)",
                "3.10.0", getSessionMode()));

        if (this instanceof SessionLive) {
            Log.d(Constant.getLogTag(), "++++ LIVE PLAYBACK MODE (YOSessionLive) is now DEPRECATED. Use YOSessionDVRLive instead ++++");
        }

        YoLog.trace(String.format("sdk android %s %s", "3.10.0", getSessionMode()));
        Log.d(Constant.getLogTag(), "Debug flag(s): " + YoLog.resolveDebugFlags());
        Log.d(Constant.getLogTag(), mSessionProperties.toString());
    }

    String getAnalyticsUrl() {
        return mAnalyticsUrl;
    }

    AnalyticPayload getLastAnalyticUpdate() {
        return mLastAnalyticUpdate;
    }

    long getPlayhead() {
        return mPlayhead;
    }

    long getLastPlayed() {
        return mLastPlayed;
    }

    ReportsManager getReportsManager() {
        return mReportsManager;
    }

    void setAnalyticsUrl(String url) {
        mAnalyticsUrl = url;
    }

    void setLastAnalyticUpdate(AnalyticPayload payload) {
        mLastAnalyticUpdate = payload;
    }

    synchronized void setCurrentAdBreak(AdBreak adBreak) {
        mCurrentAdBreak = adBreak;
    }

    synchronized void setCurrentAdvert(Advert currentAdvert) {
        mCurrentAdvert = currentAdvert;
    }

    void setResultCode(int code) {
        mResultCode = code;
    }

    void setPlaybackUrl(String url) {
        mPlaybackUrl = url;
    }

    void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    void setPlayhead(long seconds) {
        mPlayhead = seconds;
    }

    void setState(SessionState state) {
        mSessionState = state;
    }

    boolean isPlaybackBuffering() {
        return mPlaybackBuffering;
    }

    boolean isPlaying() {
        return mPlaying;
    }

    int getTargetDuration() {
        return mTargetDuration;
    }

    void setTargetDuration(int duration) {
        mTargetDuration = duration;
    }

    void completeWithStatus(SessionState state, int resultCode) {
        // The state is set before the result code, and only INITIALISED emits the sessionStart
        // trace.
        setState(state);
        setResultCode(resultCode);
        if(state == SessionState.INITIALISED)
            YoLog.trace("sessionStart");
    }

    void initialiseFromJsonResponse(HttpResponse response) {
        try {
            AnalyticPayload analyticPayload = JSONParser.parseUrl(new String(response.getContent(), StandardCharsets.UTF_8));
            // Even a well-formed JSON response ends in NO_ANALYTICS, with its fallback URL as the
            // playback URL and FALLBACK_URL as the result code. Building a URL rejects a malformed
            // value before it is stored.
            setPlaybackUrl(new URL(analyticPayload.getFallbackUrl()).toString());
            completeWithStatus(SessionState.NO_ANALYTICS, FALLBACK_URL);
        } catch(JSONException | MalformedURLException e) {
            YoLog.e(Constant.getLogTag(), "Could not parse URL from JSON", e);
            // A parse failure also reports FALLBACK_URL, so only the FAILED state distinguishes
            // this case from the success branch.
            completeWithStatus(SessionState.FAILED, FALLBACK_URL);
        }
    }

    static int getResponseErrorStatus(HttpResponse response) {
        // A non-zero error code takes precedence over the HTTP status code.
        final int error = response.getErrorCode().getValue();
        // For example, error code 0 with status 404 yields 404, while any non-zero error code is
        // returned whatever the status.
        return error != 0 ? error : response.getStatus();
    }

    HttpRequest createInitialHttpRequest(String url) {
        Map<String, String> headers = getSessionProperties().getCustomHttpHeaders();
        // This writes into the live map returned by getCustomHttpHeaders, not a copy, so
        // Sdk-Version stays in this session's properties after the call. Because that map ignores
        // case, a caller header named "sdk-version" is overwritten with this value while keeping
        // the caller's spelling of the name.
        headers.put("Sdk-Version", "3.10.0");
        return new HttpRequest(url,
                headers,
                getSessionProperties().getUserAgent(),
                getSessionProperties().getRequestTimeout());
    }

    /**
     * initialiseFromSession asynchronously instructs the receiver to initialise from the session
     * creation URL and invokes provided callback on completion.
     * <p>
     * The receiver generates an {@link HttpRequest} for the session creation URL and executes an
     * asynchronous chain of operations that is structured as follows:
     * <ul>
     * <li>initialise the receiver with the received {@link HttpResponse}</li>
     * <li>invoke the supplied EventListener with result when the operation has been completed</li>
     * </ul>
     * </p>
     *
     * @param url a String containing the session creation URL.
     * @param responseListener {@link EventListener} accepting the invocation, the receiver's result
     *        state is derived from {@link #getResultCode()} call.
     */
    void initialiseFromSession(String url, EventListener<Session> responseListener) {
        AtomicLong httpRequestStartTimeMs = new AtomicLong(System.currentTimeMillis());
        YoLog.trace("sdk init");
        HttpConnection.get(createInitialHttpRequest(url), event -> {
            // HTTP time runs from before the request until this callback starts, while setup time
            // covers only the parsing below.
            final long httpRequestTime = System.currentTimeMillis() - httpRequestStartTimeMs.get();
            final long initialisationStart = System.currentTimeMillis();
            HttpResponse response = event.getPayload();
            // Only a successful response is parsed. JSON bodies set the state directly. Other
            // bodies go to the subclass's parseResponse, and if that sets no status the state
            // stays as it was, which is NONE for a new session.
            if(response.isSuccess()) {
                if(JSONUtil.isJSON(response.getContentType())) {
                    initialiseFromJsonResponse(response);
                } else {
                    parseResponse(response.getContent(), response.getResponseUrl());
                }

                final long initialisationDuration = System.currentTimeMillis() - initialisationStart;
                final long totalInitialisationDuration = httpRequestTime + initialisationDuration;
                YoLog.d(Integer.MAX_VALUE, Constant.getLogTag(), "initialisation took " + totalInitialisationDuration + "ms (HTTP request:" + httpRequestTime + "ms setup:" + initialisationDuration + "ms)");
            } else {
                YoLog.e(Constant.getLogTag(), "HTTP request failed: " + url +
                        ", status: " + response.getStatus() + ", error: " + response.getErrorCode());
                completeWithStatus(SessionState.FAILED, getResponseErrorStatus(response));
            }
            // The listener is called on both branches, after the state and result code are set. It
            // receives this session so it can read getSessionState and getResultCode.
            responseListener.handle(new Event<>(this));
        });
    }

    /**
     * addAnalyticObserver attaches the supplied {@link AnalyticEventObserver} to the
     * receiver, allowing the observer to respond to analytic events as they occur.
     *
     * @param observer a {@link AnalyticEventObserver} which responds to session events.
     */
    public void addAnalyticObserver(AnalyticEventObserver observer) {
        if (observer != null) {
            mReportsManager.addAnalyticObserver(observer);
            // Parsing errors recorded before any observer existed are raised again each time an
            // observer is added, so a late observer still learns of them.
            if(!mParsingErrors.isEmpty())
                getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR, this);
        }
        else {
            YoLog.e(Constant.getLogTag(), "addAnalyticObserver: observer was null");
        }
    }

    /**
     * getAdBreaks provides access to an an array of {@link AdBreak} for the
     * receiver containing current advertisement break information.
     *
     * @param breakType a {@link AdBreak.BreakType} that identifies the type of ad-breaks being requested.
     * @return {@link List<>} of {@link AdBreak}s containing information about the advertising breaks.
     */
    public List<AdBreak> getAdBreaks(AdBreak.BreakType breakType) {
        switch (breakType) {
            case LINEAR:
                // The returned lists are read-only views, not copies, so they reflect later
                // additions and removals. A null breakType throws NullPointerException at the
                // switch.
                return Collections.unmodifiableList(mLinearAdBreaks);
            case NONLINEAR:
                return Collections.unmodifiableList(mNonLinearAdBreaks);
            case DISPLAY:
                return Collections.unmodifiableList(mDisplayAdBreaks);
            default: break;
        }
        return Collections.emptyList();
    }

    /**
     * removeNonLinearAdBreak removes a non-linear or display ad break from the collection of ad breaks.
     *
     * @param adBreak the ad break to be removed.
     */
    public void removeNonLinearAdBreak(final AdBreak adBreak) {
        // The break is removed from both lists because it may be in either, and removal matches by
        // equals.
        mNonLinearAdBreaks.remove(adBreak);
        mDisplayAdBreaks.remove(adBreak);
    }

    public void removeAllNonLinearAdBreaks() {
        mNonLinearAdBreaks.clear();
        mDisplayAdBreaks.clear();
    }

    /**
     * getSessionMode return the enum representation for the session mode,
     * {@link SessionMode#VOD} A baseline Session e.g. {@link Session},
     * {@link SessionMode#DVRLIVE} A Session for DVR live streams, e.g. {@link SessionDVRLive}
     *
     * @return a {@link SessionMode} for the session instance.
     */
    public abstract SessionMode getSessionMode();

    /**
     * getPlaybackMode return the enum representation for the playback mode,
     * {@link PlaybackMode#VOD} A baseline Session e.g. {@link Session},
     * {@link PlaybackMode#DVRLIVE} A Session for DVR live streams, e.g. {@link SessionDVRLive}
     * <p/>
     * Use the updated method {@link #getSessionMode()} instead.
     * @return a {@link PlaybackMode} for the session instance or NONE.
     */
    public abstract PlaybackMode getPlaybackMode();

    /**
     * getVersion returns the version of the Ad Management library.
     *
     * @return a {@link String} that represents the API version.
     */
    public String getVersion() {
        // The same version literal appears in the constructor logs and the Sdk-Version header, so
        // change them together.
        return "3.10.0";
    }

    /**
     * getCurrentAdBreak provides access to a {@link AdBreak} object for the
     * receiver containing current advertising break information, if such a break exists.
     *
     * @return {@link AdBreak} containing information about the current advertising break.
     */
    public synchronized AdBreak getCurrentAdBreak() {
        return mCurrentAdBreak;
    }

    /**
     * getCurrentAdvert provides access to a {@link Advert} object for the
     * receiver containing current advertising information, if such an advert exists.
     *
     * @return {@link Advert} containing an overview of the current advertising information.
     */
    public synchronized Advert getCurrentAdvert() {
        return mCurrentAdvert;
    }

    /**
     * getResultCode returns the state in which the receiver finished initialisation
     * providing potential insight into state on completion if no analytic url cannot be resolved.
     *
     * @return an int indicating the receiver result code after initialisation via request.
     */
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * getIdentifier returns the session identifier.
     *
     * @return {@link String} representing the session identifier.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * getPlaybackUrl obtains a playable URL for the session content.
     *
     * @return a {@link String} playback URL.
     */
    public String getPlaybackUrl() {
        return mPlaybackUrl;
    }

    /**
     * getToken returns the unique UUID that associates with this session instance
     * alone. Can be set via {@link SessionProperties#setToken}.
     *
     * @return UUID instance.
     */
    public UUID getToken() {
        return mSessionProperties.getToken();
    }

    /**
     * getSessionState returns the current state of the session, a
     * {@link SessionState}.
     *
     * @return {@link SessionState} indicating current state.
     */
    public SessionState getSessionState() {
        return mSessionState;
    }

    /**
     * removeAnalyticObserver removes the supplied {@link AnalyticEventObserver} from
     * the receiver.
     *
     * @param observer a {@link AnalyticEventObserver} which responds to session events.
     */
    public void removeAnalyticObserver(AnalyticEventObserver observer) {
        mReportsManager.removeAnalyticObserver(observer);
    }

    /**
     * Provide a custom playback policy handler.
     *
     * @param handler an instance of PlaybackPolicyHandler implementation, or null
     *                to revert to default playback policy.
     */
    public void setPlaybackPolicyHandler(PlaybackPolicyHandler handler) {
        // A null handler reverts to the remembered default. Only a DefaultPlaybackPolicyHandler
        // instance is remembered as the fallback used when a custom handler throws, and it is
        // remembered after setSessionMode has been called on it.
        mPolicyHandler = handler == null ? mDefaultPlaybackPolicyHandler : handler;
        try {
            mPolicyHandler.setSessionMode(getSessionMode());
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
        }
        if (mPolicyHandler instanceof DefaultPlaybackPolicyHandler) {
            mDefaultPlaybackPolicyHandler = mPolicyHandler;
        }
    }

    /**
     * Accessor for parsing errors.
     *
     * @return A copy of the parsing errors collected during the parsing of the initial response.
     */
    public List<ParsingErrors.Error> getParsingErrors() {
        return mParsingErrors.copy();
    }

    /**
     * shutdown cleans up the underlying objects and behaviours that the {@link Session}
     * loaded.
     */
    public synchronized void shutdown() {
        YoLog.d(2, Constant.getLogTag(), "Session shutdown");
        // Stop runs first so that a closeLinear beacon is handed to the reports manager before
        // that manager is shut down. The factory entry is removed last, using this session's
        // token.
        onPlaybackStop();
        mReportsManager.shutdown();
        setState(SessionState.SHUTDOWN);
        SessionFactory.shutdown(getToken());
        YoLog.trace("sessionEnd");
    }

    /**
     * suppressAnalytics suppresses any registered analytic event beacons from firing.
     * If /false/ analytics is programmatically enabled and the break start beacon of the
     * current ad-break, if any, is fired.
     *
     * @param suppress <b>boolean</b> to suppress analytics event beacons.
     */
    public void suppressAnalytics(boolean suppress) {
        mReportsManager.suppressReports(suppress);
        // Re-enabling analytics during a break fires that break's breakStart beacon at the current
        // playhead.
        if(!suppress && mCurrentAdBreak != null) {
            TrackingReport trackingReport = mCurrentAdBreak.getTrackingReport("breakStart", true);
            getReportsManager().fireBeacon(trackingReport, new ReportsManager.ReportingParams(getPlayhead()));
        }
    }

    /**
     * analyticsSuppressed reports if analytics is configured to be programmatically suppressed.
     *
     * @return <b>boolean</b> of the current analytic suppression state.
     */
    public boolean analyticsSuppressed() {
        return mReportsManager.reportsSuppressed();
    }

    // Timeline Events as timingEntries
    void signalTimelineTrackingEvents(long playheadSeconds) {
        if (mCurrentAdvert == null || !mCurrentAdvert.isActive() || mCurrentAdvert.isFiller())
            return;

        // These params use the stored playhead from getPlayhead(), not the playheadSeconds
        // argument. They are shared by every entry fired in this pass.
        ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(),
                mCurrentAdvert.getStart(), mCurrentAdvert.getLinearCreative().getAssetUri(),
                mCurrentAdvert.getMacroSubstitutions());

        // Fired keys are collected here and removed only after the loop, so the schedule map is
        // not changed while its entrySet is being iterated. A removed key never fires again for
        // this advert.
        List<Integer> timingKeysToRemove = new ArrayList<>();
        Map<Integer, String> trackingSchedule = mCurrentAdvert.getTrackingSchedule();
        for (Map.Entry<Integer, String> entry : trackingSchedule.entrySet()) {
            // An entry fires once playhead + 10 reaches its key, so it can fire up to 10 units
            // early, in the units of the schedule keys. For example, key 5000 fires at playhead
            // 4990 but not at 4989.
            long tunedToLeniencyMilliseconds = 10L + playheadSeconds;
            if (tunedToLeniencyMilliseconds >= entry.getKey()) {
                YoLog.d(8, Constant.getLogTag(), String.format(Locale.ROOT, "Tracking entry retrieved: %s at:%dms", entry.getValue(), tunedToLeniencyMilliseconds));

                timingKeysToRemove.add(entry.getKey());
                TrackingReport timelineReport = mCurrentAdvert.getTrackingReportLinear(entry.getValue());
                if (timelineReport != null) {
                    setBreakAndMediaIdentifiersToTrackingReport(timelineReport);
                    mReportsManager.fireBeacon(timelineReport, reportingParams);
                }

                // Notify timeline tracking event
                String event = entry.getValue().contains("progress") ? "progress" : entry.getValue();
                YoLog.trace("timelineEvent " + event);
                mReportsManager.raiseTrackingCallback(event, this);
            }
        }
        removeKeysFromTrackingSchedule(timingKeysToRemove);
    }

    void removeKeysFromTrackingSchedule(List<Integer> timingKeysToRemove) {
        for (Integer tuningKeyOccurredSecond : timingKeysToRemove) {
            mCurrentAdvert.removeFromTrackingSchedule(tuningKeyOccurredSecond);
        }
    }

    private void signalActionTrackingEvent(String eventType) {
        // An empty or null event type does nothing. Otherwise the callback is raised even when the
        // advert has no reports for this type.
        if (mCurrentAdvert == null || !mCurrentAdvert.isActive() || mCurrentAdvert.isFiller() || TextUtils.isEmpty(eventType))
            return;

        // Notify $eventType tracking event
        YoLog.trace("actionEvent " + eventType);
        final List<TrackingReport> trackingReports = mCurrentAdvert.getTrackingReports(eventType);

        ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(), mCurrentAdvert.getStart(),
                mCurrentAdvert.getLinearCreative().getAssetUri(), mCurrentAdvert.getMacroSubstitutions());
        if (!trackingReports.isEmpty())
            mReportsManager.fireBeacons(trackingReports, reportingParams);

        // Notify receivers tracking event of eventType
        mReportsManager.raiseTrackingCallback(eventType, this);
    }

    void fireImpressionReport() {
        if(mCurrentAdvert == null || !mCurrentAdvert.isActive())
            return;

        final TrackingReport trackingReport = mCurrentAdvert.getImpressions(true);
        if(trackingReport != null) {
            // The copy is what gets fired, so clearing the original's URLs below does not empty
            // the report being sent. After that the original has no URLs, so a later call sends
            // nothing more as long as getImpressions keeps returning that same report.
            final TrackingReport impressionReport = new TrackingReport(trackingReport);
            setBreakAndMediaIdentifiersToTrackingReport(impressionReport);

            ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(),
                    mCurrentAdvert.getStart(), mCurrentAdvert.getLinearCreative().getAssetUri(),
                    mCurrentAdvert.getMacroSubstitutions());
            mReportsManager.fireBeacon(impressionReport, reportingParams);
            trackingReport.removeTrackingUrls();
            YoLog.trace("impression");
        }
    }

    Advert getAdvertForCreative(Creative creative) {
        Advert advert = null;
        // The current advert is matched by identity of its linear creative. Non-linear creatives
        // are searched in the non-linear breaks and then the display breaks. Other creatives that
        // are not LinearCreative are searched in the linear breaks. A LinearCreative that does not
        // belong to the current active advert yields null.
        if(mCurrentAdvert != null && mCurrentAdvert.isActive() && mCurrentAdvert.getLinearCreative() == creative) {
            advert = mCurrentAdvert;
        } else if(creative.isNonLinear()) {
            advert = getAdvertForCreative(creative, mNonLinearAdBreaks);
            if(advert == null)
                advert = getAdvertForCreative(creative, mDisplayAdBreaks);
        } else if(!(creative instanceof LinearCreative)) {
            advert = getAdvertForCreative(creative, mLinearAdBreaks);
        }
        return advert;
    }

    void setReportsManager(ReportsManager reportsMgr) {
        mReportsManager = reportsMgr;
    }

    void clearLinearAdBreaks() {
        mLinearAdBreaks.clear();
    }

    void addLinearAdBreak(AdBreak adBreak) {
        mLinearAdBreaks.add(adBreak);
    }

    /**
     * Unlike shutdown(), this only changes the state and raises TIMEOUT. Playback state, the
     * reports manager and the factory entry are left as they are.
     */
    void onSessionTimeout() {
        YoLog.e(Constant.getLogTag(), "Velnodex Session has expired");
        setState(SessionState.SHUTDOWN);
        getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.TIMEOUT, this);
    }

    protected synchronized AdBreak getAdBreakForPlayhead(long playhead) {
        for(AdBreak ab : mLinearAdBreaks) {
            long start = ab.getStart();
            // Breaks cover a half-open range. For example, start 60000 and duration 30000 match
            // playheads 60000 to 89999 but not 90000. When ranges overlap, the first match in list
            // order wins.
            if(start <= playhead && playhead < start + ab.getDuration())
                return ab;
        }
        return null;
    }

    void adjustForEarlyReturn(Action action) {
        AdBreak adBreak;
        // A positive time offset locates the break by position, while zero or a negative offset
        // falls back to the break's id. A null id becomes "" because getAdBreak calls equals on
        // the identifier.
        if(action.getTimeOffset() > 0) {
            adBreak = getAdBreakForPlayhead(action.getTimeOffset());
        } else {
            final String breakId = action.getVelnodexId() == null ? "" : action.getVelnodexId();
            adBreak = getAdBreak(breakId);
        }

        // The callback is raised only when the break reports that it changed. A break left invalid
        // by the adjustment is then dropped from the linear list.
        if(adBreak != null && adBreak.adjustForEarlyReturn(action.getDuration())) {
            getReportsManager().raiseEarlyReturnCallback(adBreak, this);
            if(!adBreak.isValid())
                mLinearAdBreaks.remove(adBreak);
        }
    }

    boolean recalibrateBreak(AdBreak adBreak, Action action) {
        // The recalibrated end time includes a 250ms tolerance
        final List<Advert> adverts = adBreak.getAdverts();
        final Advert lastAdvert = adverts.isEmpty() ? null : adverts.get(adverts.size() - 1);
        // The 250 tolerance is added before comparing with the last advert's end. For example,
        // start 100000 and action duration 30000 give endTime 130250. A last advert ending at
        // 131000 trims the break to 31000 and returns false, while one ending at 130200 sets 30000
        // and returns true. With no adverts the action duration is always applied.
        long endTime = adBreak.getStart() + action.getDuration() + 250L;
        if (lastAdvert != null && lastAdvert.getEnd() > endTime) {
            YoLog.w(Constant.getLogTag(), "Recalibrated break end:" + endTime + " would be shorter than last Avail end:" +
                    lastAdvert.getEnd() + " (including tolerance). Trimming to match avail instead");
            // The long difference is narrowed to int, here and in the else branch, because
            // setDuration takes an int.
            adBreak.setDuration((int)(lastAdvert.getEnd() - adBreak.getStart()));
            return false;
        } else {
            YoLog.d(256, Constant.getLogTag(), "Adjusting break (" + adBreak.getVelnodexId() + ") duration to " + action.getDuration());
            adBreak.setDuration((int) action.getDuration());
            return true;
        }
    }

    @Override
    public ParsingErrors getParsingErrorsList() {
        return mParsingErrors;
    }

    @Override
    public void fireTrackingReport(TrackingReport trackingReport) {
        // With no current advert the beacon still fires, with start 0 and no macros or asset URI.
        Advert advert = getCurrentAdvert();
        long start = 0;
        Map<String, String> macros = null;
        String assetUri = null;
        if(advert != null) {
            start = advert.getStart();
            macros = advert.getMacroSubstitutions();
            if(advert.getLinearCreative() != null)
                assetUri = advert.getLinearCreative().getAssetUri();
        }

        YoLog.trace("trackingEvent " + trackingReport.getEventType());
        ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(), start,
                assetUri, macros);
        setBreakAndMediaIdentifiersToTrackingReport(trackingReport);
        mReportsManager.fireBeacon(trackingReport, reportingParams);
    }

    @Override
    public void fireTrackingReport(final TrackingReport trackingReport, final Creative creative) {
        final Advert advert = getAdvertForCreative(creative);
        // A creative that matches no known advert fires nothing.
        if(advert != null) {
            final String assetUri = advert.getLinearCreative() == null ? null : advert.getLinearCreative().getAssetUri();
            YoLog.trace("trackingEvent " + trackingReport.getEventType());
            ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(), advert.getStart(),
                    assetUri, advert.getMacroSubstitutions());
            setBreakAndMediaIdentifiersToTrackingReport(trackingReport);
            mReportsManager.fireBeacon(trackingReport, reportingParams);
        }
    }

    @Override
    public void fireTrackingReport(final TrackingReport trackingReport, final IndustryIcon industryIcon) {
        // Only icons that belong to the current active advert are reported.
        if(mCurrentAdvert != null && mCurrentAdvert.isActive() && mCurrentAdvert.containsIcon(industryIcon)) {
            final String assetUri = mCurrentAdvert.getLinearCreative() == null ? null : mCurrentAdvert.getLinearCreative().getAssetUri();
            YoLog.trace("trackingEvent " + trackingReport.getEventType());
            final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(), mCurrentAdvert.getStart(),
                    assetUri, mCurrentAdvert.getMacroSubstitutions());
            setBreakAndMediaIdentifiersToTrackingReport(trackingReport);
            mReportsManager.fireBeacon(trackingReport, reportingParams);
        }
    }

    @Override
    public void notifyTrackingEvent(String type, Creative creative) {
        final Advert advert = getAdvertForCreative(creative);
        if(advert != null) {
            YoLog.trace("trackingEvent " + type);
            mReportsManager.raiseTrackingCallback(type, this);
        }
    }

    @Override
    public SessionProperties getSessionProperties() {
        return mSessionProperties;
    }

    @Override
    public void alignAdBreak(AdBreak adBreak) {
        // Alignment uses the last break in list order, not the break nearest in time. It is
        // skipped when that last break is the same instance or the property is off.
        if(!mLinearAdBreaks.isEmpty()) {
            AdBreak previousBreak = mLinearAdBreaks.get(mLinearAdBreaks.size() - 1);
            if(previousBreak != null && previousBreak != adBreak && mSessionProperties.getAlignConsecutiveBreaks())
                AdBreak.alignAdBreakWithPreviousBreak(adBreak, previousBreak);
        }
    }

    @Override
    public Pod getPod(String podId) {
        // A null result means no pod with that id was prefetched.
        YoLog.d(256, Constant.getLogTag(), mPods.get(podId) != null ? "prefetched Pod found" : "prefetched Pod not found");
        return mPods.get(podId);
    }

    /** @hide */
    Map<String, Pod> getPods() {
        return mPods;
    }

    private static Advert getAdvertForCreative(Creative creative, List<AdBreak> adBreaks) {
        for(AdBreak adb : adBreaks) {
            Advert adv = adb.getAdvertForCreative(creative);
            if(adv != null)
                return adv;
        }
        return null;
    }

    protected boolean checkPayloadErrors(PlaylistPayload payload, String url) {
        // Each failure keeps the original URL as the playback URL and ends in NO_ANALYTICS, and
        // the true result tells the caller to stop processing. Presence is checked before
        // validity. A missing value gives result 0, an invalid one gives MALFORMED_URL, and a null
        // payload gives UNKNOWN_FORMAT. A null from HttpConnection.getUrl counts as malformed.
        if(payload == null) {
            setPlaybackUrl(url);
            YoLog.w(Constant.getLogTag(), "Manifest processing unsuccessful");
            completeWithStatus(SessionState.NO_ANALYTICS, UNKNOWN_FORMAT);
            return true;
        }

        if(TextUtils.isEmpty(payload.getAnalyticUrl())) {
            setPlaybackUrl(url);
            YoLog.w(Constant.getLogTag(), "Analytics URL not found in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, 0);
            return true;
        }

        if(HttpConnection.getUrl(payload.getAnalyticUrl()) == null) {
            setPlaybackUrl(url);
            YoLog.w(Constant.getLogTag(), "Malformed analytics URL in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, MALFORMED_URL);
            return true;
        }

        if(TextUtils.isEmpty(payload.getLocation())) {
            setPlaybackUrl(url);
            YoLog.w(Constant.getLogTag(), "Unable to build playback URL from manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, 0);
            return true;
        }

        if(HttpConnection.getUrl(payload.getLocation()) == null) {
            setPlaybackUrl(url);
            YoLog.w(Constant.getLogTag(), "Malformed playback URL in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, MALFORMED_URL);
            return true;
        }

        return false;
    }

    void setBreakAndMediaIdentifiersToTrackingReport(TrackingReport trackingReport) {
        // Both identifiers are always overwritten, with null when there is no current break or
        // advert. A report fired more than once therefore never keeps identifiers from an earlier
        // break.
        trackingReport.setAdbreakIdentifier(mCurrentAdBreak != null ? mCurrentAdBreak.getIdentifier() : null);
        trackingReport.setMediaIdentifier(getCurrentAdvert() != null ? getCurrentAdvert().getMediaIdentifier() : null);
    }

    /**
     * storePodDataFromPayload stores pods retrieved from payload in
     * in a map for later retrieval.
     *
     * @param payload the {@link AnalyticPayload} containing the pods data.
     */
    void storePodDataFromPayload(AnalyticPayload payload) {
        final Map<String, Pod> pods = payload.getPods();
        // A pod whose id is already stored replaces the earlier one.
        if(pods != null)
            mPods.putAll(pods);
    }

    /**
     * removeExpiredPods removes pods associated with adBreak from collection of pods.
     *
     * @param adBreak the {@link AdBreak} to be searched for pods.
     */
    void removeExpiredPods(AdBreak adBreak) {
        if(adBreak != null && adBreak.getPodIds() != null) {
            for (String id : adBreak.getPodIds()) {
                mPods.remove(id);
            }
        }
    }

    AdBreak getAdBreak(String breakIdentifier) {
        for (AdBreak adb : mLinearAdBreaks) {
            // The identifier must be non-null because equals is called on it. The first break with
            // that id is returned.
            if(breakIdentifier.equals(adb.getVelnodexId()))
                return adb;
        }
        return null;
    }

    void executeActions(List<Action> actions) {

        if (actions == null)
            return;

        for (Action action : actions) {
            YoLog.d(256, Constant.getLogTag(), "Executing:" + action.toString());
            // Action types not listed here are ignored. Inside this switch, continue moves
            // straight to the next action.
            switch(action.mType) {
                case REMOVE_POD:
                    mPods.remove(action.getVelnodexId());
                    break;
                case TRUNCATE_BREAK:
                    adjustForEarlyReturn(action);
                    break;
                case RECALIBRATE_BREAK:
                    // Recalibration is refused for SessionLive and for actions without an id,
                    // because executeRecalibrateBreakAction calls equals on that id.
                    if(this instanceof SessionLive) {
                        YoLog.e(Constant.getLogTag(), "Action recalibrate break not valid for Live/multi-avail");
                        continue;
                    } else if(action.getVelnodexId() == null) {
                        continue;
                    }
                    executeRecalibrateBreakAction(action);
                    break;
            }
        }
    }

    void executeRecalibrateBreakAction(Action action) {
        for(AdBreak adBreak : mLinearAdBreaks) {
            if (!action.getVelnodexId().equals(adBreak.getVelnodexId()))
                continue;

            // Only the first break with a matching id is considered. It is recalibrated only when
            // it is multi-avail or has no adverts, and the result of recalibrateBreak is not used
            // here.
            if ((AdBreak.Category.MULTIAVAIL == adBreak.getCategory()) || adBreak.getAdverts().isEmpty()) {
                recalibrateBreak(adBreak, action);
            } else {
                YoLog.w(Constant.getLogTag(), "Action recalibrate break not valid for this break category:" + adBreak.getCategory());
            }
            break;
        }
    }

    @Override
    public void onPlayerEvent(PlayerEvent event, long position) {
        YoLog.d(1, Constant.getLogTag(), "New player event: " + event + " at:" + position);

        switch (event) {
            case READY:
                onPlaybackReady();
                break;
            case START:
                // START goes to the abstract onPlaybackStart(long), not the public no-argument
                // method. Event types not listed here have no effect.
                onPlaybackStart(position);
                break;
            case STOP:
                onPlaybackStop();
                break;
            case PAUSE:
                onPlaybackPause();
                break;
            case RESUME:
                onPlaybackResume();
                break;
            case STALL:
                onPlaybackStall();
                break;
            case CONTINUE:
                onPlaybackContinue();
                break;
            case ADVERT_REWIND:
                onPlaybackRewind(position);
                break;
            case ADVERT_SKIP:
                onAdvertSkip(position);
                break;
            case SEEK:
                onPlaybackSeek(position);
                break;
        }
        YoLog.d(1, Constant.getLogTag(), "Playing: " + mPlaying + ", Buffering:" + mPlaybackBuffering);
    }

    @Override
    public void onTimedMetadata(TimedMetadata metadata) {
    }

    @Override
    public void onPlayheadUpdate(long playheadMilliseconds) {
        // Tracing is limited to one line per 5000 ms of playhead, except for the first update and
        // any backward jump. For example, after tracing at 10000, an update at 14999 is not
        // traced, 15000 is, and so is a later 8000. While mLastTraced is 0, every update is
        // traced, including repeated updates at 0.
        if(mLastTraced == 0 || playheadMilliseconds < mLastTraced || playheadMilliseconds - mLastTraced >= 5000) {
            YoLog.trace("sdk playhead " + playheadMilliseconds);
            mLastTraced = playheadMilliseconds;
        }
        // mLastPlayed keeps the previous playhead, so the two fields together describe the last
        // step of playback.
        mLastPlayed = mPlayhead;
        mPlayhead = playheadMilliseconds;
    }

    @Override
    public void onViewSizeChange(ViewSize viewSize) {
        switch (viewSize) {
            case EXPANDED:
                signalActionTrackingEvent("playerExpand");
                break;
            case COLLAPSED:
                signalActionTrackingEvent("playerCollapse");
                break;
        }
    }

    @Override
    public void onVolumeChange(boolean muted) {
        if (muted) {
            signalActionTrackingEvent("mute");
        } else {
            signalActionTrackingEvent("unmute");
        }
    }

    /**
     * onPlaybackReady signals that the player has buffered content to the
     * point required to start playback and is ready to start playing it.
     */
    public void onPlaybackReady() {
        // READY changes no state. It is only traced, and only when the session is initialised and
        // playback has not yet started.
        if(isPlaying()) {
            YoLog.d(1, Constant.getLogTag(), getSessionMode() + " reporting READY when start has already been reported");
            return;
        }

        if(mSessionState != SessionState.INITIALISED) {
            YoLog.d(1, Constant.getLogTag(), getSessionMode() + " reporting READY when session is not initialised");
            return;
        }

        YoLog.trace("playbackEvent ready");
    }

    /**
     * onPlaybackStart signals that the player has started playing assets
     * within the session.
     * {@link PlaybackEventHandler}.
     */
    public synchronized void onPlaybackStart() {
        // RESUME and START share this flag, so START after PAUSE marks playing again without a
        // resume beacon.
        if(!mPlaying) {
            mPlaying = true;
            YoLog.trace("playbackEvent start");
        } else {
            YoLog.d(1, Constant.getLogTag(), "Reporting START when already playing");
        }
    }

    /**
     * onPlaybackStop signals that the player has stopped playing assets
     * within the session.
     * {@link PlaybackEventHandler}.
     */
    synchronized void onPlaybackStop() {
        // Nothing happens unless playing, so STOP after PAUSE fires no closeLinear beacon and
        // leaves buffering unchanged. closeLinear is looked up on the current advert whether or
        // not that advert is active.
        if (mPlaying) {
            mPlaying = false;
            mPlaybackBuffering = false;
            YoLog.trace("playbackEvent stop");
            if(mCurrentAdvert != null) {
                // Fire linear close tracking event if available
                TrackingReport closeLinearTrackingReport = mCurrentAdvert.getTrackingReportLinear("closeLinear");
                if(closeLinearTrackingReport != null) fireTrackingReport(closeLinearTrackingReport);
            }
        }
    }

    /**
     * onPlaybackPause signals that the player has paused playing assets
     * within the session.
     * {@link PlaybackEventHandler}.
     */
    synchronized void onPlaybackPause() {
        // Pause clears mPlaying, so a later STALL is ignored until RESUME, and a following STOP
        // does nothing.
        if (mPlaying) {
            mPlaying = false;
            signalActionTrackingEvent("pause");
        } else {
            YoLog.d(1, Constant.getLogTag(), "Reporting PAUSE when already paused");
        }
    }

    /**
     * onPlaybackResume signals that the player has resumed playing assets
     * within the session after being paused.
     * {@link PlaybackEventHandler}.
     */
    synchronized void onPlaybackResume() {
        if(!mPlaying) {
            mPlaying = true;
            signalActionTrackingEvent("resume");
        } else {
            YoLog.d(1, Constant.getLogTag(), "Reporting RESUME when already playing");
        }
    }

    /**
     * onPlaybackStall signals that the player has stalled while playing
     * assets within the session.
     * {@link PlaybackEventHandler}.
     */
    synchronized void onPlaybackStall() {
        // A stall is recorded only while playing and not already buffering. Every other case,
        // including a stall while paused, takes the log branch.
        if(mPlaying && !mPlaybackBuffering) {
            mPlaybackBuffering = true;
            YoLog.trace("playbackEvent stall");
        } else {
            YoLog.d(1, Constant.getLogTag(), "Reporting STALL when already buffering");
        }
    }

    /**
     * onPlaybackContinue signals that the player has returned from a stalled buffering
     * state to playing assets within the session.
     * {@link PlaybackEventHandler}.
     */
    synchronized void onPlaybackContinue() {
        // CONTINUE only clears buffering and leaves mPlaying as it is.
        if(mPlaybackBuffering) {
            mPlaybackBuffering = false;
            YoLog.trace("playbackEvent continue");
        } else {
            YoLog.d(1, Constant.getLogTag(), "Reporting CONTINUE when not buffering");
        }
    }

    synchronized void onPlaybackRewind(long playhead) {
        // The rewind beacon reads the playhead before it moves to the new position.
        signalActionTrackingEvent("rewind");
        mPlayhead = playhead;
    }

    synchronized void onAdvertSkip(long playhead) {
        // The skip beacon uses the playhead from before the jump, and the policy handler receives
        // the old and new positions. mPlayhead is only updated afterwards. If the custom handler
        // throws, the default handler gets the same arguments.
        signalActionTrackingEvent("skip");
        try {
            mPolicyHandler.didSkip(mPlayhead, playhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            mDefaultPlaybackPolicyHandler.didSkip(mPlayhead, playhead, mLinearAdBreaks);
        }
        mPlayhead = playhead;
    }

    synchronized void onPlaybackSeek(long playhead) {
        // As with a skip, the handler sees the old position in mPlayhead alongside the requested
        // one. mPlayhead moves only after a handler has run.
        try {
            mPolicyHandler.didSeek(mPlayhead, playhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            mDefaultPlaybackPolicyHandler.didSeek(mPlayhead, playhead, mLinearAdBreaks);
        }
        YoLog.trace("playbackEvent seek " + playhead);
        mPlayhead = playhead;
    }

    /**
     * canStop informs the receiver whether the user can chose to stop playback of
     * their programme.
     *
     * @return boolean allowing or denying user to chose to stop the programme
     */
    @Override
    public boolean canStop() {
        // All policy queries follow this pattern: an exception from the current handler is logged
        // and the default handler answers instead. An exception from the default handler is not
        // caught.
        try {
            return mPolicyHandler.canStop(mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canStop(mPlayhead, mLinearAdBreaks);
        }
    }

    /**
     * canPause informs the receiver whether the user can chose to pause playback of
     * their programme.
     *
     * @return boolean allowing or denying user to chose to pause the programme
     */
    @Override
    public boolean canPause() {
        try {
            return mPolicyHandler.canPause(mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canPause(mPlayhead, mLinearAdBreaks);
        }
    }

    /**
     * canSkip informs the receiver whether the user can chose to skip the current
     * advert and return to the main programme.
     *
     * @return an int allowing or denying user to chose to skip the advert
     */
    @Override
    public int canSkip() {
        try {
            return mPolicyHandler.canSkip(mPlayhead, mLinearAdBreaks, 0);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canSkip(mPlayhead, mLinearAdBreaks, 0);
        }
    }

    /**
     * willSeekTo informs the receiver whether the user can chose to seek to the
     * playhead position that they request.
     *
     * @param requestedPlayhead the requested playback progress.
     *
     * @return the actual time the player must seek to.
     */
    @Override
    public long willSeekTo(long requestedPlayhead) {
        try {
            return mPolicyHandler.willSeekTo(requestedPlayhead, mLinearAdBreaks, mPlayhead);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.willSeekTo(requestedPlayhead, mLinearAdBreaks, mPlayhead);
        }
    }

    /**
     * canChangeVolume instructs the receiver whether to permit the user to alter the volume
     * of the advert they are currently viewing.
     *
     * @param increase denotes whether the user wishes to increase or decrease the current
     *                 volume.
     *
     * @return boolean allowing or denying user to change the volume.
     */
    @Override
    public boolean canChangeVolume(boolean increase) {
        try {
            return mPolicyHandler.canChangeVolume(increase, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canChangeVolume(increase, mPlayhead, mLinearAdBreaks);
        }
    }

    /**
     * canResize informs the receiver whether the user can chose to resize the view
     * for the active linear creative associated with the active advert.
     *
     * @param expand boolean whether to resize to expanded or collapsed view state.
     *
     * @return boolean allowing or denying user to resize the linear creative.
     */
    @Override
    public boolean canResize(boolean expand) {
        try {
            return mPolicyHandler.canResize(expand, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canResize(expand, mPlayhead, mLinearAdBreaks);
        }
    }

    /**
     * canResizeCreative informs the receiver whether the user can chose to resize
     * the active creative.
     *
     * @param expand boolean whether to resize to expanded or collapsed view state.
     *
     * @return boolean allowing or denying user to resize the linear creative player view.
     */
    @Override
    public boolean canResizeCreative(boolean expand) {
        try {
            return mPolicyHandler.canResizeCreative(expand, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canResizeCreative(expand, mPlayhead, mLinearAdBreaks);
        }
    }

    /**
     * canClickThrough informs the caller whether the user can be taken to a third-party URI
     * from the active creative.
     *
     * @param uri the destination URI that the user wishes to be forwarded to.
     *
     * @return boolean allowing or denying navigation to the third-party URI string.
     */
    @Override
    public boolean canClickThrough(String uri) {
        try {
            return mPolicyHandler.canClickThrough(uri, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canClickThrough(uri, mPlayhead, mLinearAdBreaks);
        }
    }

    abstract void onPlaybackStart(long playhead);
    abstract void parseResponse(byte[] response, String location);
}
