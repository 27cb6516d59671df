package com.velnodex.admanagement;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.internal.DashManifestParser;
import com.velnodex.admanagement.internal.HlsManifestParser;
import com.velnodex.admanagement.internal.PlaylistPayload;
import com.velnodex.admanagement.internal.UrlPoller;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A session class for live playback.
 */
@Deprecated
public final class SessionLive extends Session {
    /*
     * Timeout value (ms) for a metadata inter-segment gap.
     */
    private int mInterSegmentTimeout = 2700;

    /*
     * Poller thread which periodically polls for analytics updates.
     */
    private UrlPoller mAnalyticPoller;

    /*
     * The last timed metadata instance received.
     */
    private TimedMetadata mLastTimedMetadata;

    /*
     * Indicates whether an ad break is currently active.
     */
    private boolean mInAdBreak;

    /*
     * Set when a metadata scheduled ad break end timer is active.
     */
    private Future<?> mAdvertEndWatchdog;

    /*
     * Holds plugin timed-metadata if it was received before analytic update.
     */
    private TimedMetadata mPendingTimedMetadata;

    /*
     * Metadata of adverts whose beacons are fired once the analytic data arrives.
     */
    private final List<TimedMetadata> mHistoricalTimedMetadata = new ArrayList<>();

    /*
     * Task scheduler.
     */
    private ScheduledExecutorService mExecutor;


    SessionLive(Session.SessionProperties sessionProperties) {
        super(sessionProperties);
        // Watchdog timers run one at a time on this single thread; the methods they call are
        // synchronized on the session.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(SessionMode.LIVE));
    }

    /**
     * Constructor with a known analytics URL.
     * @param sessionProperties session properties
     * @param vastUrl analytics URL
     */
    SessionLive(Session.SessionProperties sessionProperties, String vastUrl) {
        this(sessionProperties);
        setAnalyticsUrl(vastUrl);
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(SessionMode.LIVE));
    }

    /**
     * Public interface to create a Live session.
     * @param url
     */
    public static void create(String url, SessionProperties sessionProperties, EventListener<Session> l) {
        Session.EXECUTOR.submit(() -> new SessionLive(sessionProperties).initialiseFromSession(url, l));
    }

    /**
     * Create a session from Proxy.
     */
    static void createFromProxy(EventListener<Session> l, SessionProperties prop, PlaylistPayload payload,
            int responseCode, String contentType, CreateFromProxyCallback callback) {
        Session.EXECUTOR.submit(() -> {
            SessionLive session = new SessionLive(prop);
            // Any 2xx or 3xx response with a payload counts as success.
            if (responseCode >= 200 && responseCode < 400 && payload != null) {
                session.initialiseFromProxy(payload, contentType);
                if (session.getSessionState() == SessionState.INITIALISED) {
                    session.initialisePoller();
                }
            } else {
                handleCreateError(session, payload, responseCode);
            }
            // Both the callback and the listener run on the session executor, and they run on
            // failure too.
            callback.sessionCreationDone();
            l.handle(new Event<>(session));
        });
    }

    private static void handleCreateError(
            SessionLive session, PlaylistPayload payload, int responseCode) {
        // A 200 without a payload gives NO_ANALYTICS with result code -20. Any other failure
        // stores the HTTP status as the result code.
        if (responseCode == HttpURLConnection.HTTP_OK && payload == null) {
            session.setState(SessionState.NO_ANALYTICS);
            session.setResultCode(-20);
            YoLog.w(Constant.getLogTag(), "Playlist/manifest processing unsuccessful");
        } else {
            session.setResultCode(responseCode); // Error code
            YoLog.e(Constant.getLogTag(), "Live proxy initialisation failed (" + session.getResultCode() + ")");
        }
    }

    void setPlaylistProperties(PlaylistPayload payload) {
        setIdentifier(payload.getSessionIdentifier());
        setAnalyticsUrl(payload.getAnalyticUrl());
        setPlaybackUrl(payload.getLocation());
    }

    /**
     * Initialise the session from the playlist or manifest obtained by the Proxy.
     *
     * @param playlistPayload playlist information
     */
    private void initialiseFromProxy(PlaylistPayload playlistPayload, String contentType) {
        if (playlistPayload != null) {
            YoLog.trace("sdk initFromProxy");

            // Properties are applied before the error check, so they are set even when the payload
            // is rejected.
            setPlaylistProperties(playlistPayload);
            if (!checkPayloadErrors(playlistPayload, contentType)) {
                mInterSegmentTimeout = playlistPayload.getIntersegmentTimeout();
                completeWithStatus(SessionState.INITIALISED, 0);
            }
        }
    }

    @Override
    void parseResponse(byte[] buf, String contentType) {
        PlaylistPayload payload = parseManifestResponse(new String(buf), contentType);
        initialiseFromPayload(payload, contentType);
        if (getSessionState() == SessionState.INITIALISED) {
            initialisePoller();
        }
    }

    /**
     * Shuts down the session by stopping the analytic poller and the scheduler.
     */
    @Override
    public synchronized void shutdown() {
        super.shutdown();

        // Cancel inter-segment watchdog timer
        cancelScheduleWatchdog();

        // Tell the Timer task to quit
        if (mAnalyticPoller != null) {
            mAnalyticPoller.shutdown();
            mAnalyticPoller = null;
            YoLog.d(2, Constant.getLogTag(), "Analytic poller cancelled");
        }

        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
            YoLog.d(2, Constant.getLogTag(), "ScheduledExecutorService shutdown");
        }
    }

    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.LIVE;
    }

    @Override
    public SessionMode getSessionMode() {
        return SessionMode.LIVE;
    }

    /**
     * Start the analytic poller.
     */
    void initialisePoller() {
        // Without an analytics URL, or unless initialised, no poller is created and
        // mAnalyticPoller stays null.
        if (getAnalyticsUrl() != null && getSessionState() == SessionState.INITIALISED) {
            mAnalyticPoller = new UrlPoller(getAnalyticsUrl(), this::onResponse,
                    getSessionProperties().getRequestTimeout(), UrlPoller.PollerType.ANALYTIC_POLLER);
        }
    }

    /**
     * Process pending metadata
     */
    void processPendingMetadata() {
        if (mPendingTimedMetadata != null) {
            YoLog.d(16, Constant.getLogTag(), "Process pending metadata: " + mPendingTimedMetadata);
            // The field is cleared before replaying. Otherwise onTimedMetadata would drop the
            // event as a duplicate of mPendingTimedMetadata, and isMetadataInSequence would treat
            // it as out of sequence.
            final TimedMetadata timedMetadata = mPendingTimedMetadata;
            mPendingTimedMetadata = null;
            onTimedMetadata(timedMetadata);
        }
    }

    UrlPoller getPoller() {
        return mAnalyticPoller;
    }

    void setPoller(UrlPoller poller) {
        mAnalyticPoller = poller;
    }

    /**
     * Called when a new AdBreak starts.
     */
    private synchronized void onAdvertBreakStart(Advert advert) {
        AdBreak adBreak = getAdBreakForAdvert(advert);
        // Already in a break, only the breakStart beacon fires; no callback is raised and the
        // current break is left unchanged.
        if (mInAdBreak) {
            if (adBreak != null) {
                TrackingReport report = adBreak.getTrackingReport("breakStart", true);
                getReportsManager().fireBeacon(report, new ReportsManager.ReportingParams(getPlayhead()));
            }
            return;
        }
        mInAdBreak = true;
        setCurrentAdBreak(adBreak);
        YoLog.d(2, Constant.getLogTag(), "AdBreak count: " + mLinearAdBreaks.size());
        YoLog.trace("adbreakStart");
        getReportsManager().raiseAdBreakCallback("start", adBreak, this);
        if (adBreak != null) {
            TrackingReport report = adBreak.getTrackingReport("breakStart", !getReportsManager().reportsSuppressed());
            getReportsManager().fireBeacon(report, new ReportsManager.ReportingParams(getPlayhead()));
        }
    }

    /**
     * Called when an AdBreak completes.
     */
    private synchronized void onAdvertBreakEnd() {
        if (!mInAdBreak) {
            return;
        }
        AdBreak adBreak = getCurrentAdBreak();
        if (adBreak != null) {
            TrackingReport report = adBreak.getTrackingReport("breakEnd", true);
            getReportsManager().fireBeacon(report, new ReportsManager.ReportingParams(getPlayhead()));
        }
        mInAdBreak = false;
        YoLog.trace("adbreakEnd");
        getReportsManager().raiseAdBreakCallback("end", null, this);
        if (!mLinearAdBreaks.isEmpty()) {
            // The finished break is taken as the head of the list, which holds once
            // getFirstAdvertRemovingAllPrevious has trimmed the earlier breaks.
            mLinearAdBreaks.remove(0);   // Ad break completed
            YoLog.d(2, Constant.getLogTag(), "Removed AdBreak, remaining: " + mLinearAdBreaks.size());
        }
        // Pending and historical metadata belong to the finished break and must not carry over
        // into the next one.
        mPendingTimedMetadata = null;
        mHistoricalTimedMetadata.clear();
        setCurrentAdvert(null);
        setCurrentAdBreak(null);
    }

    /**
     * Handles the start of an Advert.
     */
    private synchronized void onAdvertStart(Advert advert, long start) {
        advert.setStart(start);
        // Ends any previous advert without scheduling a break-end timer. If that leaves the
        // previous break inactive, the break ends as well, so the next call starts a fresh break.
        onAdvertEnd(AdvertStatus.NEW_ADVERT_STARTING);
        onAdvertBreakStart(advert);
        // Set again because onAdvertBreakStart returns early, without updating the current break,
        // when a break is already active.
        setCurrentAdBreak(getAdBreakForAdvert(advert));
        if (getCurrentAdBreak() == null) {
            YoLog.e(Constant.getLogTag(), "*** AdBreak is NULL ***");
            return;
        }

        setCurrentAdvert(advert);
        YoLog.d(8, Constant.getLogTag(),
                String.format(Locale.ROOT, "%s %s, duration:%d, trackingSchedule:%s",
                        advert.isActive() ? "active" : "inactive",
                        advert.isFiller() ? "filler" : "advert",
                        advert.getDuration(), advert.getTrackingSchedule()));
        if (getReportsManager().reportsSuppressed()) {
            advert.removeTrackingSchedule();
        }
        YoLog.trace("advertStart");
        getReportsManager().raiseAdvertCallback("start", advert, this);
        fireImpressionReport();
        signalTimelineTrackingEvents(5L);    // Fire the start event
    }

    /**
     * Handles the end of an advert.
     */
    private synchronized void onAdvertEnd(AdvertStatus advertStatus) {
        if (getCurrentAdvert() == null) {
            return;
        }
        // When a new advert is starting, the watchdog was just rescheduled by onTimedMetadata, so
        // cancelling it here would leave the new advert without one.
        if (advertStatus != AdvertStatus.NEW_ADVERT_STARTING) {
            cancelScheduleWatchdog();
        } else {
            YoLog.d(16, Constant.getLogTag(), "onAdvertEnd(): new ad starting, not firing adbreak watchdog timer");
        }

        if (advertStatus == AdvertStatus.PLAYED_OUT) {
            signalTimelineTrackingEvents(getCurrentAdvert().getDuration());
        } else {
            YoLog.w(Constant.getLogTag(), "Advert did not play out: ending now");
            getCurrentAdvert().removeTrackingSchedule();
        }
        getCurrentAdvert().setInactive();
        YoLog.trace("advertEnd");
        getReportsManager().raiseAdvertCallback("end", null, this);
        setCurrentAdvert(null);
        // A current advert is only set after a current ad break has been set (onAdvertStart), so
        // the break is non-null here.
        if (!getCurrentAdBreak().isActive()) {
            onAdvertBreakEnd();
        } else if (advertStatus != AdvertStatus.NEW_ADVERT_STARTING) {
            // The break still has active adverts; it ends if no metadata arrives within the
            // inter-segment timeout.
            scheduleAdvertBreakEnd(mInterSegmentTimeout);
        }
    }

    /**
     * Cancel inter-segment watchdog timer
     */
    private synchronized void cancelScheduleWatchdog() {
        if (mAdvertEndWatchdog != null) {
            // A watchdog that is already running is not interrupted.
            mAdvertEndWatchdog.cancel(false);
            mAdvertEndWatchdog = null;
            YoLog.d(2, Constant.getLogTag(), "Cancelled watchdog timer");
        }
    }

    /**
     * Return the AdBreak that contains an Advert with a given identifier.
     */
    private AdBreak getAdBreakForAdvert(Advert advert) {
        if (advert == null || mLinearAdBreaks.isEmpty()) {
            return null;
        }
        String mediaIdentifier = advert.getMediaIdentifier();
        for (AdBreak adBreak : mLinearAdBreaks) {
            if (adBreak.getAdvertFromIdentifier(mediaIdentifier) != null) {
                return adBreak;
            }
        }
        return null;
    }

    /**
     * Return the first Advert with matching identifier
     *
     * Iterate over all ad breaks to determine matching ads.  Once found, purge all
     * previous ad breaks and go inactive any previously played ads.
     *
     * @param mediaId advert identifier
     * @return advert or null
     */
    private synchronized Advert getFirstAdvertRemovingAllPrevious(String mediaId) {
        if (mLinearAdBreaks.isEmpty()) {
            return null;
        }

        int adBreakIndex = -1;
        Advert matchedAdvert = null;
        for (int i = 0; i < mLinearAdBreaks.size(); i++) {
            for (final Advert advert : mLinearAdBreaks.get(i).getAdverts()) {
                if (advert.getMediaIdentifier().equals(mediaId) && advert.isActive()) {
                    adBreakIndex = i;
                    matchedAdvert = advert;
                    // The loop breaks before setInactive, so the matched advert stays active.
                    break;
                }
                // Every advert ahead of the match is deactivated. If nothing matches, every advert
                // in every break ends up inactive.
                advert.setInactive();
            }

            if (matchedAdvert != null) {
                break;
            }
        }

        // Index 0 means the match is already in the head break, and -1 means no match; nothing is
        // removed in either case. After a match, the matched break is at index 0, which
        // onAdvertBreakEnd relies on when it removes index 0.
        if (adBreakIndex > 0) {
            mLinearAdBreaks.subList(0, adBreakIndex).clear();
        }

        return matchedAdvert;
    }

    /**
     * Returns the advert/adBreak end-of-segment timeout in milliseconds.
     * @param metadata a timed metadata instance
     * @return timeout value (ms)
     */
    int getMetadataTimeout(TimedMetadata metadata) {
        if (metadata != null && metadata.isLastInSegment()) {
            return mInterSegmentTimeout;
        }
        int segmentLen = getTargetDuration() + 1000;
        // Half of the target duration plus one second, never below 2500. A target of 6000 gives
        // 7000 >> 1 = 3500; a target of 2000 gives 1500, raised to 2500.
        return Math.max((segmentLen >> 1), 2500);
    }

    /**
     * Checks whether an advert has expired from the player perspective.
     * @param advert advert being played
     * @param metadata timed metadata instance
     * @return true if expired, false otherwise
     */
    private boolean hasAdvertExpired(Advert advert, TimedMetadata metadata) {
        YoLog.d(16, Constant.getLogTag(),
                "(" + (advert.isFiller() ? "FILLER" : "ADVERT") + " CHECK) Ad duration:" + advert.getDuration() + ", elapsed: " + (metadata.getPlayhead() - advert.getStart() + mInterSegmentTimeout));
        // The inter-segment timeout is counted as already elapsed. With start 10000, playhead
        // 35000, timeout 2700 and duration 27000, 25000 + 2700 = 27700 >= 27000, so the advert has
        // expired.
        return (metadata.getPlayhead() - advert.getStart() + mInterSegmentTimeout) >= advert.getDuration();
    }

    /**
     * Determines whether timed metadata is in-sequence.
     * @param previousMetadata previously received metadata
     * @param currentMetadata newly received metadata
     * @return true - in sequence, false - otherwise
     */
    private boolean isMetadataInSequence(TimedMetadata previousMetadata, TimedMetadata currentMetadata) {
        // Pending metadata means the start of the sequence was never matched to an advert, so the
        // next matched event is handled as out of sequence.
        if (mPendingTimedMetadata != null) {
            YoLog.d(16, Constant.getLogTag(), "Pending metadata");
            return false;
        }
        return currentMetadata.isInSequence(previousMetadata);
    }

    /**
     * Called when a response from the poller is received.
     *
     * @param response response object
     */
    void onResponse(HttpResponse response, int msgId) {
        // HTTP 400 from the analytics poller is treated as a session timeout.
        if (response.getStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
            // Session timeout: shutdown poller
            onSessionTimeout();
        } else {
            byte[] buffer = response.getContent();
            // The poller's message id is stored as the target duration used by getMetadataTimeout.
            setTargetDuration(msgId);
            // An empty body is not parsed, so the last analytic update stays as it was.
            if (buffer.length > 0) {
                parseAnalyticPayload(buffer, response.getContentType());
            }
        }
    }

    /**
     * Parse the analytic payload.
     * The analytic payload may arrive in XML or JSON and may contain beacons for one
     * or many ads.
     * @param analyticBuf byte[] response from the poller
     */
    synchronized void parseAnalyticPayload(final byte[] analyticBuf, String contentType) {
        AnalyticPayload analyticPayload = null;
        // Errors are collected per payload; parsing errors raise a callback but do not stop
        // processing.
        getParsingErrorsList().clear();

        if (contentType != null && contentType.contains("application/json")) {
            analyticPayload = JSONParser.parse(new String(analyticBuf, StandardCharsets.UTF_8), this);
        } else {
            analyticPayload = XMLParser.parse(analyticBuf, this);
        }
        if (!mParsingErrors.isEmpty()) {
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR, this);
            // Still try to process what we can
        }

        if (analyticPayload == null) {
            YoLog.d(4, Constant.getLogTag(), "Analytic Poll complete, no data");
            return; // nothing more to do
        }
        YoLog.d(4, Constant.getLogTag(), "Analytic Poll complete, data received");
        YoLog.d(64, Constant.getLogTag(), analyticPayload.toString(false));

        // Don't bother to process the same data.
        if (analyticPayload.equals(getLastAnalyticUpdate())) {
            YoLog.d(64, Constant.getLogTag(), "Content unchanged, analytic update not delivered");
            return;
        }
        // The payload is recorded and its actions executed before the ad-break check, so a payload
        // without breaks is still deduplicated and still runs its actions.
        setLastAnalyticUpdate(analyticPayload);
        storePodDataFromPayload(analyticPayload);
        executeActions(analyticPayload.getActions());
        if (!analyticPayload.hasAdBreaks()) {
            YoLog.d(64, Constant.getLogTag(), "No ad breaks in payload, discarding");
            // A payload without breaks raises the update callback only before playback starts.
            if (!isPlaying()) {
                YoLog.trace("sdk analytics 0 0 0");
                getReportsManager().raiseAnalyticUpdateCallback(this);
            }
            return;
        } else {
            YoLog.trace("sdk analytics "
                    + analyticPayload.getLinearAdBreaks().size() + " "
                    + analyticPayload.getNonLinearAdBreaks().size() + " "
                    + analyticPayload.getDisplayAdBreaks().size());
        }
        // Process any linear ad breaks
        boolean dataAdded = addLinearBreaks(analyticPayload);

        // Add any non-linear and display ad breaks
        for (final AdBreak adBreak : analyticPayload.getNonLinearAdBreaks()) {
            mNonLinearAdBreaks.add(adBreak);
            dataAdded = true;
        }

        for (final AdBreak adBreak : analyticPayload.getDisplayAdBreaks()) {
            mDisplayAdBreaks.add(adBreak);
            dataAdded = true;
        }

        // While metadata is pending, the callback is withheld; the pending metadata is replayed
        // just below.
        if (dataAdded && mPendingTimedMetadata == null) {
            getReportsManager().raiseAnalyticUpdateCallback(this);
        }
        // Pending metadata is replayed first, so onAdvertStart can set the current ad break that
        // processHistoricalData needs before historical beacons fire.
        processPendingMetadata();
        processHistoricalData();
    }

    /**
     * Adds the first non-empty single-avail linear ad break from the payload.
     *
     * @param payload analytic payload
     * @return true if an ad break was added
     */
    boolean addLinearBreaks(final AnalyticPayload payload) {
        // At most one linear break is added per payload: the first single-avail break with
        // adverts. Later breaks in the same payload are ignored without beacons.
        for (final AdBreak adBreak : payload.getLinearAdBreaks()) {
            if (AdBreak.Category.MULTIAVAIL == adBreak.getCategory()) {
                // Multi-avail not supported in Live
                YoLog.e(Constant.getLogTag(), "Multi-avail ad breaks are NOT supported in this playback mode.");
                // Multi-avail breaks are rejected here, with their beacons fired as missed
                // opportunities.
                fireMissedOpportunity(adBreak);
                removeExpiredPods(adBreak);
                continue;
            }
            if (!adBreak.getAdverts().isEmpty()) {
                mLinearAdBreaks.add(adBreak);
                return true;
            }
            YoLog.d(256, Constant.getLogTag(), "Discarding empty single-avail ad break");
            // An empty single-avail break is not kept, but its beacons still fire.
            fireMissedOpportunity(adBreak);
        }
        return false;
    }

    /**
     * Fires all tracking beacons of an ad break that will not be played.
     * @param adBreak ad break being discarded
     */
    private void fireMissedOpportunity(final AdBreak adBreak) {
        // A null or empty tracking map fires nothing.
        if (adBreak.getTrackingMap() != null && !adBreak.getTrackingMap().isEmpty()) {
            final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead());
            final List<TrackingReport> missedOpportunityReports = new ArrayList<>(adBreak.getTrackingMap().values());
            getReportsManager().fireBeacons(missedOpportunityReports, reportingParams);
        }
    }

    /**
     * Parse the manifest response which could be either an HLS master manifest or a
     * DASH MPD.  The parsed data is returned in a PlaylistPayload POJO.
     *
     * @param buffer manifest content
     * @param url the manifest URL so we can log where the MPD was retrieved
     * @return a PlaylistPayload POJO
     */
    private static PlaylistPayload parseManifestResponse(final String buffer, final String url) {
        if (HlsManifestParser.isHlsManifest(buffer)) {
            YoLog.d(64, Constant.getLogTag(), "Processing HLS master manifest: " + url);
            return HlsManifestParser.parse(buffer);
        } else {
            YoLog.d(64, Constant.getLogTag(), "Processing DASH manifest: " + url);
            return DashManifestParser.parse(buffer.getBytes());
        }
    }

    /**
     * Initialises the session from a playlist payload.
     *
     * @param playlistPayload playlist information
     */
    void initialiseFromPayload(PlaylistPayload playlistPayload, String contentType) {
        if (checkPayloadErrors(playlistPayload, contentType)) {
            return;
        }

        setPlaylistProperties(playlistPayload);
        setPlaybackUrl(playlistPayload.getLocation());
        mInterSegmentTimeout = playlistPayload.getIntersegmentTimeout();
        completeWithStatus(SessionState.INITIALISED, 0);
        YoLog.d(2, Constant.getLogTag(), "Successful, url: " + getPlaybackUrl());
    }

    /**
     * Fires the beacons of adverts recorded in the historical metadata list.
     */
    private synchronized void processHistoricalData() {
        final AdBreak adBreak = getCurrentAdBreak();
        if (adBreak != null) {
            for (final TimedMetadata metadata : mHistoricalTimedMetadata) {
                final String mediaId = metadata.getMediaId();
                final Advert advert = adBreak.getAdvertFromIdentifier(mediaId);
                if (advert != null) {
                    YoLog.d(8, Constant.getLogTag(), "Firing Beacons for historical advert: " + mediaId);
                    final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(
                            getPlayhead(),
                            advert.getStart(),
                            advert.getLinearCreative().getAssetUri(),
                            advert.getMacroSubstitutions()
                    );
                    // Every schedule key is collected, including those with no report, and passed
                    // to removeKeysFromTrackingSchedule after the loop.
                    final List<Integer> keysToRemove = new ArrayList<>();
                    for (final Map.Entry<Integer, String> entry : advert.getTrackingSchedule().entrySet()) {
                        keysToRemove.add(entry.getKey());
                        final TrackingReport report = advert.getTrackingReportLinear(entry.getValue());
                        if (report != null) {
                            YoLog.d(8, Constant.getLogTag(), "Firing Beacons(s) for event: " + entry.getValue());
                            getReportsManager().fireBeacon(report, reportingParams);
                        }
                    }
                    removeKeysFromTrackingSchedule(keysToRemove);
                }
            }
        }
        // Cleared even when there is no current ad break, which drops the historical entries
        // unfired.
        mHistoricalTimedMetadata.clear();
    }

    /**
     * Schedule the AdBreak inter-segment watchdog timer.
     * @param timeOutMs
     */
    private synchronized void scheduleAdvertBreakEnd(int timeOutMs) {
        cancelScheduleWatchdog();
        // After shutdown the executor is null, so no timer is scheduled.
        if (mExecutor != null) {
            mAdvertEndWatchdog = mExecutor.schedule(new MetadataWatchdog(true), timeOutMs, TimeUnit.MILLISECONDS);
            YoLog.d(16, Constant.getLogTag(), "Scheduled adbreak end watchdog timer: " + timeOutMs + "ms");
        }
    }

    /**
     * Schedule the Advert inter-segment watchdog timer.
     * @param metadata
     */
    private synchronized void scheduleAdvertEnd(TimedMetadata metadata) {
        cancelScheduleWatchdog();
        if (mExecutor != null) {
            int timeOutMs = getMetadataTimeout(metadata);
            mAdvertEndWatchdog = mExecutor.schedule(new MetadataWatchdog(false), timeOutMs, TimeUnit.MILLISECONDS);
            YoLog.d(16, Constant.getLogTag(), "Scheduled advert end watchdog timer: " + timeOutMs + "ms");
        }
    }

    @Override
    public void onPlaybackReady() {
        super.onPlaybackReady();
        // A local copy is used because this method is not synchronized and shutdown() can null the
        // field.
        UrlPoller poller = mAnalyticPoller;
        // Before playback starts, a single analytics request is made so ad data is available
        // early.
        if (!isPlaying() && poller != null) {
            poller.request();
        }
    }

    /**
     * Informs the Session Engine when the player has moved into playing state
     *
     * @param playhead
     */
    @Override
    public synchronized void onPlaybackStart(long playhead) {
        if (isPlaying()) {
            YoLog.w(Constant.getLogTag(), "Reporting START when start has already been reported");
            return;
        }
        if (getSessionState() != SessionState.INITIALISED) {
            YoLog.w(Constant.getLogTag(), "Reporting START when session is not initialised");
            return;
        }

        super.onPlaybackStart();
        // The poller is created in initialisePoller but only starts polling here.
        mAnalyticPoller.start();
    }

    /**
     * Informs the Session Engine when the player has moved into a stopped state.
     */
    @Override
    synchronized void onPlaybackStop() {
        super.onPlaybackStop();
        if (mAnalyticPoller != null) {
            mAnalyticPoller.stop();
        }
    }

    /**
     * Informs the Session Engine when the player has entered pause state.
     */
    @Override
    public synchronized void onPlaybackPause() {
        super.onPlaybackPause();
        // No watchdog runs while paused, so a pause cannot end an advert.
        cancelScheduleWatchdog();
    }

    /**
     * Informs the Session Engine when the player has moved into playing state from paused,
     * visible or stall state
     */
    @Override
    public synchronized void onPlaybackResume() {
        // The state is checked before super.onPlaybackResume() changes it. An active advert gets
        // the target-duration timeout; a break without an advert gets the inter-segment timeout.
        if (!isPlaying() && !isPlaybackBuffering()) {
            if (getCurrentAdvert() != null) {
                scheduleAdvertEnd(null);
            } else if (getCurrentAdBreak() != null) {
                scheduleAdvertBreakEnd(mInterSegmentTimeout);
            }
        }
        super.onPlaybackResume();
    }

    /**
     * Informs the Session Engine when the player has moved into stall state.
     */
    @Override
    public synchronized void onPlaybackStall() {
        super.onPlaybackStall();
        // No watchdog runs while stalled.
        cancelScheduleWatchdog();
    }

    /**
     * Informs the Session Engine when the player has moved out of stall or seek state.
     */
    @Override
    public synchronized void onPlaybackContinue() {
        // Buffering is checked before super.onPlaybackContinue() clears it.
        if (isPlaybackBuffering()) {
            if (getCurrentAdvert() != null) {
                scheduleAdvertEnd(null);
            } else if (getCurrentAdBreak() != null) {
                scheduleAdvertBreakEnd(mInterSegmentTimeout);
            }
        }
        super.onPlaybackContinue();
    }

    /**
     * Advert transition status
     */
    private enum AdvertStatus {
        PLAYED_OUT,
        NOT_PLAYED_OUT,
        NEW_ADVERT_STARTING
    }

    /**
     * Timed Metadata may contain information with respect to previous Adverts.  This method
     * filters over Advert breaks to find matching live stream ads.
     */
    @Override
    public synchronized void onTimedMetadata(TimedMetadata timedMetadata) {
        YoLog.d(16, Constant.getLogTag(),
                "(Session:" + Integer.toHexString(System.identityHashCode(this)) + ") Received metadata: " + timedMetadata
                        + ", timestamp: " + timedMetadata.getTimestamp());
        YoLog.trace(String.format("timedmetadata %s%d:%d %s",
                timedMetadata.getType(),
                timedMetadata.getSegmentNumber(),
                timedMetadata.getSegmentCount(),
                timedMetadata.getMediaId()
        ));

        // Metadata is ignored unless playback is playing and not buffering.
        if (isPlaybackBuffering()) {
            YoLog.w(Constant.getLogTag(), "Playback buffering - should not be receiving timed metadata");
            return;
        }

        if (!isPlaying()) {
            YoLog.w(Constant.getLogTag(), "Playback not playing - should not be receiving timed metadata");
            return;
        }

        // Restart the advert end watchdog on every metadata event
        scheduleAdvertEnd(timedMetadata);

        // Only process metadata if valid and advances on the previous point
        if (timedMetadata.isDuplicate(mLastTimedMetadata) || timedMetadata.isDuplicate(mPendingTimedMetadata)) {
            YoLog.d(16, Constant.getLogTag(), "Duplicate metadata: " + timedMetadata);
            return;
        }

        // Locate the matching targeted Advert
        String mediaIdentifier = timedMetadata.getMediaId();
        Advert advertForMetadata = getFirstAdvertRemovingAllPrevious(mediaIdentifier);
        if (advertForMetadata == null) {
            // The first segment of an unknown advert is held as pending, and analytics are
            // requested at once so the advert can be matched when the payload arrives.
            if (timedMetadata.isFirstInSequence()) {
                YoLog.d(16, Constant.getLogTag(), "FIRST pending metadata for advert: " + mediaIdentifier);
                mPendingTimedMetadata = timedMetadata;
                mLastTimedMetadata = null;
                if (mAnalyticPoller != null) {
                    mAnalyticPoller.request();
                }
            } else if (timedMetadata.isLastInSequence() && getSessionProperties().getFireHistoricalBeacons() && mPendingTimedMetadata != null) {
                YoLog.d(16, Constant.getLogTag(), "LAST pending metadata for advert: " + mediaIdentifier + ", moving to historical list");
                mHistoricalTimedMetadata.add(mPendingTimedMetadata);
                mPendingTimedMetadata = null;
            }
            // getAdBreakForAdvert(null) returns null, so this can mark the session as in a break
            // with no ad break, raising the start callback with null.
            onAdvertBreakStart(null);
            return;
        }

        if (isMetadataInSequence(mLastTimedMetadata, timedMetadata)) {
            mLastTimedMetadata = timedMetadata;
            handleMetadataInSequence(advertForMetadata, timedMetadata);
        } else {
            YoLog.d(16, Constant.getLogTag(), "Metadata out of sequence");
            // An out-of-sequence event discards any pending start.
            mPendingTimedMetadata = null;
            mLastTimedMetadata = timedMetadata;
            handleMetadataOutOfSequence(advertForMetadata, timedMetadata);
        }
    }

    /**
     * Handles metadata events which arrive in segmentNumber sequence.
     * @param advertForMetadata
     * @param timedMetadata
     */
    private void handleMetadataInSequence(final Advert advertForMetadata, final TimedMetadata timedMetadata) {
        final Advert currentAdvert = getCurrentAdvert();
        if (timedMetadata.isFirstInSequence()) {
            onAdvertStart(advertForMetadata, timedMetadata.getPlayhead());
            return;
        }
        if (timedMetadata.isLastInSequence()) {
            if (currentAdvert != null) {
                // A non-filler advert ends on its last event. A filler ends only once it has
                // expired.
                if (!currentAdvert.isFiller() || hasAdvertExpired(currentAdvert, timedMetadata)) {
                    onAdvertEnd(AdvertStatus.PLAYED_OUT);
                }
            }
            return;
        }

        if (currentAdvert != null) {
            // A filler or truncated advert can end at a segment boundary once it has expired,
            // without waiting for its last event.
            if (timedMetadata.isLastInSegment() && (currentAdvert.isFiller() || currentAdvert.isTruncated())
                    && hasAdvertExpired(currentAdvert, timedMetadata)) {
                YoLog.d(16, Constant.getLogTag(),
                        "Filler expired or truncated advert completed, ending advert and break");
                onAdvertEnd(AdvertStatus.PLAYED_OUT);
                return;
            }
            // Clamped to 0 when the playhead is before the recorded advert start.
            signalTimelineTrackingEvents(Math.max(timedMetadata.getPlayhead() - currentAdvert.getStart(), 0));
        } else {
            onAdvertBreakStart(advertForMetadata);
        }
    }

    /**
     * Metadata provided by the plugin should arrive in segmentNumber sequence.
     * This method deals with metadata events which arrive out of sequence.
     * @param advertForMetadata
     * @param timedMetadata
     */
    private void handleMetadataOutOfSequence(final Advert advertForMetadata, final TimedMetadata timedMetadata) {
        final Advert currentAdvert = getCurrentAdvert();
        if (currentAdvert == null) {
            if (timedMetadata.isFirstInSequence()) {
                onAdvertStart(advertForMetadata, timedMetadata.getPlayhead());
            } else {
                // No current advert and not a sequence start: the break ends unless more metadata
                // arrives within the inter-segment timeout.
                scheduleAdvertBreakEnd(mInterSegmentTimeout);
            }
        } else if (!currentAdvert.getMediaIdentifier().equals(advertForMetadata.getMediaIdentifier())) {
            // The metadata is for a different advert, so the current one ends as not played out.
            onAdvertEnd(AdvertStatus.NOT_PLAYED_OUT);
            if (timedMetadata.isFirstInSequence()) {
                onAdvertStart(advertForMetadata, timedMetadata.getPlayhead());
            } else if (timedMetadata.isLastInSequence() || (advertForMetadata.isFiller() || advertForMetadata.isTruncated())
                    && timedMetadata.isLastInSegment() && hasAdvertExpired(advertForMetadata, timedMetadata)) {
                advertForMetadata.setInactive();
                if (getCurrentAdBreak() != null && !getCurrentAdBreak().isActive()) {
                    onAdvertBreakEnd();
                }
            }
        }
    }

    /**
     * Ends the current advert or ad break when no metadata arrives in time.
     */
    class MetadataWatchdog implements Runnable {

        private final boolean mEndBreak;

        MetadataWatchdog(final boolean endBreak) {
            mEndBreak = endBreak;
        }

        @Override
        public void run() {
            YoLog.w(Constant.getLogTag(), "Watchdog timer expired before metadata was received");
            // If pending metadata is still unmatched when the timer fires, the whole break ends
            // rather than just the advert.
            if (mEndBreak || mPendingTimedMetadata != null) {
                onAdvertBreakEnd();
            } else {
                onAdvertEnd(AdvertStatus.NOT_PLAYED_OUT);
            }
        }
    }
}
