package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.internal.DashManifestParser;
import com.velnodex.admanagement.internal.HlsManifestParser;
import com.velnodex.admanagement.internal.PlaylistPayload;
import com.velnodex.admanagement.internal.UrlPoller;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * Class to represent a DVR Live Session.
 *
 * <p>
 * A DVRLive session is created when a VelnoDex request is made for a DVR Live stream/channel,
 * using DASH (MPEG-DASH) or HLS (HTTP Live Streaming).  It is expected that at any given time
 * the response to the VelnoDex request will contain a window of playback content.  This playback
 * window (representing a DVR - "Digital Video Recorder") will have distinct start and end
 * positions on the playback timeline and the analytic data representing Ads contained within the
 * stream will be valid only within the current timeframe.
 */
public final class SessionDVRLive extends SessionSeekable
{
    /**
     * Minus one means the value is not known yet. The stream start stays -1 until a payload
     * supplies a PDT, and pause, skip and seek checks depend on that.
     */
    private long          mStreamStart = -1l;
    private long          mWindowStart = -1l;
    private long          mWindowEnd   = -1l;
    private long          mWindowSize  = -1l;
    private String        mPauseUrl;
    /**
     * Both pollers are built only by initialisePoller and are nulled on shutdown, so every use
     * must null-check.
     */
    private UrlPoller     mAnalyticPoller;
    private UrlPoller     mPausePoller;


    /**
     * Static factory method to create a DVRLive Session object asynchronously.
     * <p>
     * The Event object will contain a reference to the newly created Session object.
     *
     * @param url
     *     The initial VelnoDex URL
     * @param properties
     *     The SessionProperties object to use for this session
     * @param handler
     *     An event handler to receive the (asynchronously) created session
     */
    public static void create(final String url, final SessionProperties properties,
                              final EventListener<Session> handler)
    {
        // further processing must be performed in another thread
        EXECUTOR.submit(() -> {
            // The session is built on the executor thread, so create returns before any network
            // work starts.
            final SessionDVRLive session = new SessionDVRLive(properties);
            session.initialiseFromSession(url, handler);
        });
    }

    /**
     * This static factory method for SessionDVRLive is called from SessionFactory if
     * its ProxyServer processes a player request. <p>
     *
     * @param properties
     *     A set of properties which control the behaviour of the session
     * @param resultCode
     *     If the analytic request failed this will be set to a non-zero value
     * @param sessionCallback
     *     A session callback to monitor session creation
     *
     * @hide
     */
    static void createFromProxy(final EventListener<Session> handler,
                                final SessionProperties properties,
                                final PlaylistPayload playlistDetails,
                                final int resultCode,
                                final String url,
                                final CreateFromProxyCallback sessionCallback)
    {
        // further processing must be performed in another thread
        EXECUTOR.submit(() -> {
            final SessionDVRLive session = new SessionDVRLive(properties);
            // Only a 2xx or 3xx result with a parsed playlist starts initialisation. Any other
            // combination goes to handleCreateError.
            if ((resultCode >= 200 && resultCode < 400) && (playlistDetails != null)) {
                session.initialiseFromProxy(playlistDetails, url);
                // Pollers are built only when the payload passed every check in
                // initialiseFromPayload. Otherwise they stay null and onPlaybackStart never starts
                // polling.
                if (session.getSessionState() == SessionState.INITIALISED) {
                    session.initialisePoller();
                }
            }
            else {
                // The session object is still delivered to the handler below, carrying the failure
                // result code.
                handleCreateError(session,playlistDetails,resultCode);
            }

            // inform monitoring SessionFactory that initial analytics have been assessed
            sessionCallback.sessionCreationDone();

            // notify client of session creation
            handler.handle(new Event<>(session));
        });

    }

    private static void handleCreateError(SessionDVRLive session,
                                          PlaylistPayload playlistDetails, int resultCode)
    {
        // A 200 response without a parsed playlist is reported as -20 with NO_ANALYTICS. Every
        // other failure keeps the HTTP result code and leaves the session state unchanged.
        if ((resultCode == 200) && (playlistDetails == null)) {
            session.setState(SessionState.NO_ANALYTICS);
            session.setResultCode(-20);
            YoLog.w(Constant.getLogTag(), "Playlist/manifest processing unsuccessful");
        }
        else {
            session.setResultCode(resultCode);
            YoLog.e(Constant.getLogTag(), "DVRLive proxy initialisation failed ("
                    + session.getResultCode() + ")");
        }
    }


    /**
     * Creates a session with a preset analytics URL.
     * Please use the create method instead.
     */
    SessionDVRLive(final SessionProperties properties, final String analyticsUrl)
    {
        this(properties);
        setAnalyticsUrl(analyticsUrl);
        // NOTE: playback url is not set here
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(SessionMode.DVRLIVE));
    }

    private SessionDVRLive(SessionProperties props)
    {
        super(props);

        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(SessionMode.DVRLIVE));
    }

    /**
     * This method is called when a new player request is dispatched to the proxy in relation to a
     * DVRLIVE session playback.
     *
     * @param playlistDetails
     *          - details of the playlist
     * @param originalUrl
     *          - the original url
     */
    private void initialiseFromProxy(PlaylistPayload playlistDetails, String originalUrl)
    {
        if (playlistDetails != null) {
          YoLog.trace("sdk initFromProxy");
          // update playback url

          setPlaybackUrl(playlistDetails.getLocation());
          initialiseFromPayload(playlistDetails, originalUrl);
        }
    }

    @Override
    void parseResponse(byte[] content, String url)
    {
        // The manifest is decoded with the platform default charset. Anything not recognised as
        // HLS is parsed as DASH.
        PlaylistPayload playlistDetails = parseManifestResponse(new String(content), url);
        initialiseFromPayload(playlistDetails, url);
        if (getSessionState() == SessionState.INITIALISED) {
            initialisePoller();
        }
    }

    /**
     * Sets the time in which ad breaks should be included in the sessions active ad pods
     *
     * @param epochTime
     * @hide
     */
    @Override
    public void setAdBreaksInactivePriorTo(long epochTime)
    {
        super.setAdBreaksInactivePriorTo(epochTime);
    }

    /**
     * @hide
     */
    @Override
    public synchronized void shutdown()
    {
        // Pollers are shut down and cleared under the session lock, so the synchronized playback
        // callbacks never see a poller that was shut down but not yet cleared.
        super.shutdown();
        if (mAnalyticPoller != null) {
            mAnalyticPoller.shutdown();
            mAnalyticPoller = null;
        }
        if (mPausePoller != null) {
            mPausePoller.shutdown();
            mPausePoller = null;
        }
        YoLog.d(2, Constant.getLogTag(), "resources released");
    }

    /** @Override - see Session */
    @Override
    public PlaybackMode getPlaybackMode() { return PlaybackMode.DVRLIVE; }

    /** @Override - see Session */
    @Override
    public SessionMode getSessionMode() { return SessionMode.DVRLIVE; }

    /**
     * @Override - see Session.getDuration Implementation returns an integer value containing the
     * current end position of the stream playback window.
     * @see #getWindowEnd
     */
    @Override
    public int getDuration() { return (int) mWindowEnd; }

    /**
     * Returns the start of the session in stream time.
     *
     * @return
     *     Stream time in milliseconds of the origin of the source stream
     */
    public long getStreamStart() { return mStreamStart; }

    /**
     * Returns the current start of the DVR Window which contains the asset
     *
     * @return
     *     Position playback timeline for the start of the analytic data window
     */
    public long getWindowStart() { return mWindowStart; }

    /**
     * Returns the current end of the DVR Window which contains the asset
     *
     * @return
     *     Position playback timeline for the end of the analytic data window
     */
    public long getWindowEnd() { return mWindowEnd; }

    /**
     * Returns the size of the current window
     * @return Size of window
     */
    public long getWindowSize() { return mWindowSize; }


    /**
     * Triggers the Session to stop polling for analytics updates
     */
    @Override
    synchronized void onPlaybackStop()
    {
        super.onPlaybackStop();

        if (mAnalyticPoller != null) mAnalyticPoller.stop();
        if (mPausePoller    != null) mPausePoller.stop();
    }

    void onResponse(HttpResponse response, int targetDuration)
    {
        // A 400 from the analytic endpoint is treated as an expired session, and the response body
        // is ignored.
        if (response.getStatus() == 400) {
            onSessionTimeout();
            return;
        }

        byte[] payload = response.getContent();
        // The target duration is stored even when the body is empty and nothing is parsed.
        setTargetDuration(targetDuration);

        if (payload.length > 0) {
            parseAnalyticPayload(payload, response.getContentType());
        }
    }

    synchronized void parseAnalyticPayload(byte[] response, String responseContentType)
    {
        AnalyticPayload payload;
        // The errors list is cleared first, so the error callback below reflects only this
        // response.
        getParsingErrorsList().clear();

        // Any content type containing "application/json" goes to the JSON parser. Everything else
        // is parsed as XML.
        if (responseContentType.contains("application/json")) {
            payload = JSONParser.parse(new String(response, StandardCharsets.UTF_8), this);
        }
        else {  // as a fallback we simply assume the analytic response is XML
            payload = XMLParser.parse(response, this);
        }
        if (!mParsingErrors.isEmpty()) {
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR, this);
        }
        if (payload == null) {
            YoLog.d(4, Constant.getLogTag(), "Analytic Poll complete, no data");
            return;
        }

        YoLog.d(4, Constant.getLogTag(), "Analytic Poll complete, data received");

        // check to see if there is no change in the new payload from the old payload
        // if so, log and return
        if (payload.equals(getLastAnalyticUpdate())) {
            YoLog.d(64, Constant.getLogTag(),
                    "Content unchanged, analytic update not delivered");
            return;
        }

        // The initial PDT takes precedence over the window start as the stream origin. It is set
        // only once, and every window offset is relative to it.
        if (mStreamStart == -1 && payload.getPdtInitial() != null) {
            // set initial stream start datetime
            mStreamStart = payload.getPdtInitial().getTime();
        }
        // This step order matters. Breaks are added first so resolveAvails can match avails
        // against them. Expired breaks are removed only after that.
        storePodDataFromPayload(payload);
        boolean windowChanged = moveDVRWindow(payload);

        List<AdBreak> linear = payload.getLinearAdBreaks();
        List<AdBreak> nonLinear = payload.getNonLinearAdBreaks();
        List<AdBreak> display = payload.getDisplayAdBreaks();
        final int countLinear = linear.size();
        final int countNonLinear = nonLinear.size();
        final int countDisplay = display.size();

        mLinearAdBreaks.addAll(linear);
        mNonLinearAdBreaks.addAll(nonLinear);
        mDisplayAdBreaks.addAll(display);

        // resolve avails in analytic response with localised ad breaks
        boolean resolved = resolveAvails(payload);

        // TRACE vital information parsed from the analytics response
        YoLog.d(64, Constant.getLogTag(), payload.toString(true));

        // The stream start can still be -1 here only when the payload had no PDT values at all, so
        // there is no window to report.
        if (mStreamStart == -1) {
            YoLog.d(64, Constant.getLogTag(),
                    "Received: " + countLinear + " linear, " +
                            countNonLinear + " nonlinear, " + countDisplay + " display ad breaks");
        }
        else {
            YoLog.d(64, Constant.getLogTag(),
                    "Received: " + countLinear + " linear, " + countNonLinear + " nonlinear, " +
                            countDisplay + " display ad breaks" + ", new window start:" +
                            mWindowStart + ", end:" + mWindowEnd + " (total:" + mWindowSize +
                            ")");
        }

        // remove ad breaks outside window
        removeExpiredBreaks();
        executeActions(payload.getActions());

        // notify the user of the analytic update when the window moved or there is new data
        // and update last analytic update object
        if (((mStreamStart != -1) && windowChanged) || payload.hasAdBreaks() || resolved) {
            YoLog.trace("sdk analytics " + countLinear + " " + countNonLinear + " " + countDisplay + " " + getDuration());

            setLastAnalyticUpdate(payload);
            getReportsManager().raiseAnalyticUpdateCallback(this);
        }
    }

    /** @hide */
    UrlPoller getPoller(UrlPoller.PollerType type)
    {
        if (UrlPoller.PollerType.ANALYTIC_POLLER == type) {
            return mAnalyticPoller;
        }
        else if (UrlPoller.PollerType.PAUSE_POLLER == type) {
            return mPausePoller;
        }
        return null;
    }

    /** @hide */
    void setPoller(UrlPoller.PollerType type, UrlPoller poller)
    {
        if (UrlPoller.PollerType.ANALYTIC_POLLER.equals(type)) {
            mAnalyticPoller = poller;
        }
        else if (UrlPoller.PollerType.PAUSE_POLLER.equals(type)) {
            mPausePoller = poller;
        }
    }

    /**
     * updates the analytics window start, end and size from the payload's PDT values, relative
     * to the stream start.
     *
     * @return true if the window start or end changed
     */
    private boolean moveDVRWindow(AnalyticPayload payload)
    {
        // Worked example: stream start 1,000,000, PDT start 1,030,000, PDT end 1,090,000. This
        // gives window start 30,000, end 90,000 and size 60,000.
        long start, end;
        Date pdtStart = payload.getPdtStart();
        Date pdtEnd = payload.getPdtEnd();

        if (pdtStart == null || pdtEnd == null) {
            // date range not specified or invalid in payload
            YoLog.w(Constant.getLogTag(), "PDT start/end value(s) invalid or missing");
            return false;
        }

        start = pdtStart.getTime();
        end = pdtEnd.getTime();

        // When no initial PDT was supplied, the first window start becomes the origin, so that
        // first window starts at 0.
        if (mStreamStart == -1) {
            mStreamStart = start;
        }
        // Work out the window start and end relative to the beginning of the stream
        start = start - mStreamStart;
        end = end - mStreamStart;

        // A change at either edge counts as a move. The size is recomputed only then.
        if (start != mWindowStart || end != mWindowEnd) {
            mWindowStart = start;
            mWindowEnd = end;
            mWindowSize = (mWindowEnd - mWindowStart);
            return true;
        }
        return false;
    }

    /**
     * removes ad break data that ended before the start of the current analytic data window.
     * If the current ad break is removed, its advert and the break are ended.
     */
    void removeExpiredBreaks()
    {
        // stream start not known, fallback on playback position
        long boundary = (mStreamStart == -1) ? getPlayhead() : mWindowStart;
        // The current break is looked up before any removal, so it can still be identified and
        // ended if it has expired.
        AdBreak current = getAdBreakForPlayhead(getPlayhead());

        // remove ad breaks outside of current window
        for (int index = mLinearAdBreaks.size() - 1; index >= 0; index--) {
            AdBreak adBreak = mLinearAdBreaks.get(index);

            // A break ending exactly on the boundary is removed. For example, start 10,000 plus
            // duration 5,000 with boundary 15,000 is removed.
            if ((adBreak.getStart() + adBreak.getDuration()) <= boundary) {
                YoLog.d(2, Constant.getLogTag(), "Removing adbreak, " +
                        "start:" + adBreak.getStart() + ", " + "duration:" +
                        adBreak.getDuration());

                if (adBreak == current) {
                    YoLog.d(2, Constant.getLogTag(), "Removing the current adbreak");

                    // mark current advert inactive
                    Advert advert = current.getAdvert((int) getPlayhead());
                    if (advert != null) {
                        advert.setInactive();
                    }

                    // force end to advert and current break
                    onAdvertEnd();
                    onAdvertBreakEnd();
                }
                mLinearAdBreaks.remove(index);
            }
        }
    }

    /**
     * Sets the stream start time.
     *
     * @hide
     */
    void setStreamStart(long streamStart) { mStreamStart = streamStart; }

    /** sets the start of the current window */
    void setWindowStart(long start) { mWindowStart = start; }

    /** sets the end of the current window */
    void setWindowEnd(long end)     { mWindowEnd = end; }

    /** returns the pause URL this session controls */
    String getPauseUrl() { return mPauseUrl; }

    //--------------------------------------------------------------------------------------------

    /**
     * Implementation relies on the manifest type to determine the corresponding parser
     */
    private static PlaylistPayload parseManifestResponse(String manifest, String url)
    {
        if (HlsManifestParser.isHlsManifest(manifest)) {
            YoLog.d(64, Constant.getLogTag(), "Processing HLS master manifest: " + url);
            return HlsManifestParser.parse(manifest);
        }
        else {
            YoLog.d(64, Constant.getLogTag(), "Processing DASH manifest: " + url);
            return DashManifestParser.parse(manifest.getBytes());
        }
    }

    /** @hide */
    void initialiseFromPayload(PlaylistPayload payload, String url)
    {
        if (checkPayloadErrors(payload, url)) {
            return;
        }
        // set the correct parameters for playback
        setPlaybackUrl(payload.getLocation());

        // A missing or malformed pause URL fails the session with -11. The playback URL set above
        // is kept even then.
        if (TextUtils.isEmpty(payload.getPauseUrl())) {
            YoLog.e(Constant.getLogTag(), "Pause URL not found in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, -11);
            return;
        }
        if (HttpConnection.getUrl(payload.getPauseUrl()) == null) {
            YoLog.e(Constant.getLogTag(), "Malformed pause URL in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, -11);
            return;
        }

        // The identifier, analytics URL and pause URL are stored only after both pause URL checks
        // pass.
        setIdentifier(payload.getSessionIdentifier());
        setAnalyticsUrl(payload.getAnalyticUrl());
        mPauseUrl = payload.getPauseUrl();

        completeWithStatus(SessionState.INITIALISED, 0);
        YoLog.d(2, Constant.getLogTag(),
                "Successful, url: " + getPlaybackUrl());
    }

    /** @hide */
    void initialisePoller()
    {
        // Both URLs must be present and the session initialised. Otherwise no pollers exist and
        // analytics are never requested.
        if ((getAnalyticsUrl() != null) && (mPauseUrl != null) &&
            (getSessionState() == SessionState.INITIALISED)) {
            mAnalyticPoller =
                    new UrlPoller(getAnalyticsUrl(), this::onResponse, getSessionProperties().getRequestTimeout(),
                                  UrlPoller.PollerType.ANALYTIC_POLLER);

            // The pause poller's callback discards every response.
            mPausePoller =
                    new UrlPoller(mPauseUrl, (r, i) -> {
                    }, getSessionProperties().getRequestTimeout(), UrlPoller.PollerType.PAUSE_POLLER);
        }
    }

    /**
     * Called to further verify if a matched break can be resolved with the analytic response details
     *
     * <p>
     * This implementation will mark a break as being resolved with further considerations based on
     * ad breaks and ad pods for further validation.
     *
     * @param payload
     *            The analytic payload containing the avails
     * @return
     *            Defines if a match was resolved using the given analytic payload
     */
    boolean resolveAvails(AnalyticPayload payload)
    {
        if (payload.getAvails() == null) {
            return false;
        }

        boolean resolved = false;

        // for each avail in the payload, if unresolved report any match for relevant fields
        for (Avail currentAvail : payload.getAvails()) {
            boolean availResolved = false;
            // only match if not already resolved
            // for each break within the current sessions collection of breaks
            for (AdBreak adBreak : mLinearAdBreaks) {
                // Once an avail resolves against one break, the remaining breaks are skipped for
                // it.
                if (availResolved) {
                    continue;
                }
                availResolved = resolveAvailWithBreak(currentAvail, adBreak);
            }
            // The result is true if at least one avail in the payload resolved.
            resolved |= availResolved;
        }

        return resolved;
    }

    /** @hide */
    boolean resolveAvailWithBreak(Avail currentAvail, AdBreak adBreak)
    {
        // Breaks without an id never match an avail.
        if ((adBreak.getVelnodexId() == null) ||
            !adBreak.getVelnodexId().equals(currentAvail.getBreakId())) {
            return false;
        }

        // check if current avail declares its empty (FBU)
        if (!currentAvail.ismEmpty()) {
            // The return value is the break's validity after the avail is applied. It does not
            // mean the break is finished.
            currentAvail.resolve(adBreak, getPod(currentAvail.getPodId()));
            boolean valid = adBreak.isValid();

            // check if current avail is the last avail in the break
            // if so then mark the break as resolved
            if ((currentAvail.getTimeOffset() + currentAvail.getDuration()) == adBreak.getEndTime()) {

                YoLog.d(256, Constant.getLogTag(),
                        "Final Avail, break " + adBreak.getVelnodexId() + " is now resolved");
                adBreak.setStatus(AdBreak.AdBreakStatus.RESOLVED);
            }
            return valid;
        }

        // we naively accommodate an empty avail msg by looking for any "latecomer" and adjusting
        YoLog.d(256, Constant.getLogTag(),
                "Avail " + currentAvail.getVelnodexId() + " declares empty - FBU");

        long availEnd = currentAvail.getTimeOffset() + currentAvail.getDuration();

        // An empty avail extends the break only when it overruns the break end by more than 250
        // ms. Example: break start 60,000, end 90,000, avail end 91,000. The duration becomes
        // 31,000.
        if (availEnd > adBreak.getEndTime() + 250L) {
            adBreak.setDuration((int) (availEnd - adBreak.getStart()));
            YoLog.w(Constant.getLogTag(), "Break duration adjusted to align with last advert: " +
                                    adBreak.getDuration());
        }
        return false;
    }

    /**
     * Requests an initial analytic update when playback is ready but not yet playing.
     */
    @Override
    public void onPlaybackReady()
    {
        super.onPlaybackReady();
        // The poller is copied to a local first because this method is not synchronized. Shutdown
        // may null the field between the check and the call.
        UrlPoller poller = mAnalyticPoller;
        if (!isPlaying() && poller != null) {
            poller.request();
        }
    }

    /**
     * Overriding onPlaybackStart to take extra parameters into consider before starting the media
     */
    @Override
    public synchronized void onPlaybackStart(long playhead)
    {
        // A start is ignored when already playing, when not initialised, or when there is no
        // analytic poller. In those cases super is not called.
        if (isPlaying()) {
            YoLog.w(Constant.getLogTag(), "Reporting START when start has already been reported");
        }
        else if (getSessionState() != SessionState.INITIALISED) {
            YoLog.w(Constant.getLogTag(), "Reporting START when session is not initialised");
        }
        else if (mAnalyticPoller != null) {
            super.onPlaybackStart(playhead);
            mAnalyticPoller.start();
        }
    }

    /**
     * Overriding onPlaybackPause to take extra parameters into consider before pausing the media
     */
    @Override
    public synchronized void onPlaybackPause()
    {
        // Playing state is checked before super runs, so it reflects the state before this pause.
        if (isPlaying() &&
            ((mPausePoller != null) && (getSessionState() == SessionState.INITIALISED))) {
            mPausePoller.start();
        }
        super.onPlaybackPause();
    }

    /**
     * Overriding onPlaybackResume to take extra parameters into consider before resuming the media
     */
    @Override
    public synchronized void onPlaybackResume()
    {
        // Playing state is checked before super runs. The pause poller stops only when resuming
        // from a non-playing state.
        if (!isPlaying() && (mPausePoller != null)) {
            mPausePoller.stop();
        }
        super.onPlaybackResume();
    }

    /**
     * Records that a seek occurred for seek, advert skip and advert rewind events
     */
    @Override
    public void onPlayerEvent(PlaybackEventHandler.PlayerEvent event, long playhead)
    {
        if (event == PlaybackEventHandler.PlayerEvent.SEEK ||
            event == PlaybackEventHandler.PlayerEvent.ADVERT_SKIP ||
            event == PlaybackEventHandler.PlayerEvent.ADVERT_REWIND) {
            mDidSeek = true;
        }
        super.onPlayerEvent(event, playhead);
    }

    @Override
    public void onPlayheadUpdate(long playhead)
    {
        handleHeartbeat(playhead);
        super.onPlayheadUpdate(playhead);
    }

    /**
     * Checks whether a pause is permitted given the value of the stream start
     * @see SessionSeekable#canPause()
     * @hide
     */
    @Override
    public boolean canPause()
    {
        try {
            // Pausing is refused until the stream start is known.
            return mStreamStart != -1 && super.canPause(); // cannot pause until we have a position
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            // If the configured policy handler throws, the default DVRLIVE handler decides
            // instead.
            return mDefaultPlaybackPolicyHandler.canPause(getPlayhead(), mLinearAdBreaks);
        }
    }

    /**
     * Checks whether skipping an advert is permitted given the value of the stream start
     * @see SessionSeekable#canSkip()
     * @hide
     */
    @Override
    public int canSkip()
    {
        try {
            if (mStreamStart != -1) {
                return mPolicyHandler.canSkip(getPlayhead(), mLinearAdBreaks, getDuration());
            }
            // -1 is returned while the stream start is unknown.
            return -1;
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canSkip(getPlayhead(),
                                                                  mLinearAdBreaks, getDuration());
        }
    }

    /**
     * Checks whether a seek is permitted given the value of the stream start
     * @see SessionSeekable#willSeekTo(long)
     * @hide
     */
    @Override
    public long willSeekTo(long position)
    {
        try {
            // While the stream start is unknown, the seek resolves to the current playhead, so no
            // move happens.
            return (mStreamStart == -1)
                    ? getPlayhead()
                    : super.willSeekTo(position);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.willSeekTo(position, mLinearAdBreaks,
                                                                     getPlayhead());
        }
    }
}
