package com.velmenix.pulse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Pulse session with active insertion point.
 */
final class PulseSessionImpl implements PauseInsertionPoint.Listener, PulseSession, AdBreakImpl.Listener
{

    //<editor-fold desc="Fields">
    /**
     * the requester
     */
    AdRequester requester;

    /**
     * the ad session payload
     */
    AdSession session;

    /**
     * the pending pause insertion point
     */
    PauseInsertionPoint pauseInsertion;

    /**
     * the current ad break
     */
    AdBreakImpl adBreak;

    //<editor-fold desc="Playback fields">

    /**
     * The positions object that contains the current and previous playback position and a timestamp.
     */
    PlaybackPositions positions;

    /**
     * the pulse session listener
     */
    PulseSessionListener sessionListener;

    /**
     * the tracker for session events
     */
    EventTracker dispatcher;
    //</editor-fold>

    //<editor-fold desc="Package fields">
    /**
     * the pending request
     */
    Request pendingRequest;

    /**
     * The most recent base request.
     */
    RequestEntry baseRequest;

    /**
     * The pending extension.
     */
    RequestEntry pendingExtension;
    //</editor-fold>

    //<editor-fold desc="Session fields">

    /**
     * the object that governs how to translate content progress into filtered events
     */
    ContentProgressHandler adBreakSelector;

    /**
     * the session state
     */
    SessionState state = SessionState.ManagedSessionStateBeforeStart;

    /**
     * the content phase
     */
    int phase = ContentPhase.INITIAL;

    /**
     * Flag which indicates the session is failed.
     */
    boolean failed;

    /**
     * Flag which indicates the session is waiting for the content to pause.
     */
    boolean pauseRequested;

    /**
     * the listener that will be invoked when the session is extended
     */
    PulseSessionExtensionListener extensionListener;

    /**
     * The default request for this session.
     */
    RequestEntry defaultRequest;

    /**
     * List of queued requests.
     */
    ArrayList<RequestEntry> queuedExtensions;

    /**
     * Cancel error
     */
    Error cancelError;

    /**
     * the pulse
     */
    @SuppressWarnings("WeakerAccess")
    Pulse pulse;
    //</editor-fold>
    //</editor-fold>

    //<editor-fold desc="Init">

    /**
     * Constructs a new instance and starts a new Pulse request session.
     *
     * @param pulse          the session's parent pulse
     * @param content        the content being played
     * @param settings       the request settings
     * @param positionFilter the playback positions this session will process
     */
    protected PulseSessionImpl(
            final Pulse pulse,
            final ContentMetadata content,
            final RequestSettings settings,
            final ContentProgressHandler positionFilter)
    {
        super();
        this.pulse = pulse;
        requester = pulse.adRequester;
        dispatcher = pulse.tracker;
        positions = new PlaybackPositions();
        adBreakSelector = positionFilter;
        cancelError = new Error(
                "SessionCancelled"
        );
        state = SessionState.ManagedSessionStateBeforeStart;
        queuedExtensions = new ArrayList<>();

        defaultRequest = new RequestEntry(
                content,
                settings,
                RequestEntry.Type.STANDARD,
                null
        );


        startRequest(content, settings);
    }
    //</editor-fold>

    //<editor-fold desc="API">

    /**
     * Starts the request session
     *
     * @param content  the base content metadata
     * @param settings the base request settings
     */
    private void startRequest(ContentMetadata content, RequestSettings settings)
    {
        //sanity
        session = null;
        baseRequest = new RequestEntry();
        baseRequest.copyFrom(new RequestEntry(content, settings, RequestEntry.Type.STANDARD, null));

        final AdRequester requester = this.requester;

        final AdRequester.SessionListener completed = new AdRequester.SessionListener()
        {
            @Override
            public final void onSuccess(final AdSession newSession)
            {
                pendingRequest = null;
                session = newSession;
                //Explicitly assign new session to adBreakSelector
                adBreakSelector.setSession(session);
                if (state == SessionState.ManagedSessionStateWaiting) {
                    advance();
                }
                processPendingExtensions();
            }

            @Override
            public final void onFailure(final Error error)
            {
                if (error != cancelError) {
                    failed = true;
                    pendingRequest = null;
                    if (state == SessionState.ManagedSessionStateWaiting) {
                        advance();
                    }
                }
                processPendingExtensions();
            }
        };

        final SessionRequest pulseRequest = new SessionRequest(requester.logger);
        if (requester.session != null) {
            pulseRequest.restoreSession(requester.session, completed);
            requester.session = null;
        } else {
            pulseRequest.requestSession(
                    requester.host,
                    requester.networkId,
                    requester.authToken,
                    null, content, settings, null,
                    completed
            );
        }
        pendingRequest = pulseRequest;

        if (failed) {
            pendingRequest = null;
        }
    }

    /**
     * Starts the ad break that is due at session start, otherwise signals content start.
     */
    private void advance()
    {
        if (session != null) {
            positions.timestamp = pulse.lastTimestamp;
            AdBreakImpl adBreak = adBreakSelector.initialAdBreak(positions);
            if (adBreak != null) {
                startAdBreak(adBreak);
            } else {
                startContent();
            }
        } else {
            startContent();
        }
    }
    //</editor-fold>

    //<editor-fold desc="PulseSession">

    @Override
    public final void startSession(final PulseSessionListener listener)
    {
        sessionListener = listener;

        if (state != SessionState.ManagedSessionStateBeforeStart) {
            reportIllegalOperation("Did not expect to session start after session has already started.");
            return;
        }
        PulseLog.log("Pulse session started.");

        if (pendingRequest != null) {
            /*
             * If session request has not arrived, wait for it.
             */
            state = SessionState.ManagedSessionStateWaiting;
        } else {
            advance();
        }
    }

    @Override
    public final void stopSession()
    {
        PulseLog.log("Pulse session stopped.");

        /*End ad break, if we are in one*/
        if (adBreak != null) {
            //end ad break
            adBreak.stop();
            adBreak = null;
        }
        //end pause insertion point without requesting a new pause ad
        pauseRequested = false;
        closePauseInsertion();

        final Request request = pendingRequest;
        if (request != null) {
            request.fail(cancelError);
        }

        sessionListener = null;

        state = SessionState.ManagedSessionStateDone;
    }

    /**
     * Enqueues an session extension API request.  When a base request exists, unset values of the
     * extension are filled in from it.
     */
    @Override
    public final void extendSession(@SuppressWarnings("ParameterHidesMemberVariable") final ContentMetadata content,
    @SuppressWarnings("ParameterHidesMemberVariable") final RequestSettings settings,
    @SuppressWarnings("ParameterHidesMemberVariable") final PulseSessionExtensionListener listener)
    {
        extensionListener = listener;
        pendingExtension = new RequestEntry(content, settings, RequestEntry.Type.EXTENSION, listener);

        if (baseRequest.contentMetadata != null && baseRequest.requestSettings != null) {
            final RequestEntry base = baseRequest;
            final RequestEntry extension = new RequestEntry(content, settings, pendingExtension.type, pendingExtension.extensionListener);
            final RequestEntry merged = new RequestEntry();
            merged.extensionListener = extension.extensionListener;
            merged.type = extension.type;
            if (base.requestSettings != null) {
                // fill in unset settings from the base request
                final RequestSettings baseSettings = base.requestSettings;
                final RequestSettings extensionSettings = extension.requestSettings;
                if (baseSettings.getHeight() != 0 && extensionSettings.getHeight() == 0) {
                    extensionSettings.setHeight(baseSettings.getHeight());
                }
                if (baseSettings.getWidth() != 0 && extensionSettings.getWidth() == 0) {
                    extensionSettings.setWidth(baseSettings.getWidth());
                }
                if (baseSettings.getMaxBitRate() != 0 && extensionSettings.getMaxBitRate() == 0) {
                    extensionSettings.setMaxBitRate(baseSettings.getMaxBitRate());
                }
                if (baseSettings.getAdvertisingID() != null && extensionSettings.getAdvertisingID() == null) {
                    extensionSettings.setAdvertisingID(baseSettings.getAdvertisingID());
                }
                if (baseSettings.getApplicationID() != null && extensionSettings.getApplicationID() == null) {
                    extensionSettings.setApplicationID(baseSettings.getApplicationID());
                }
                if (baseSettings.getApplicationName() != null && extensionSettings.getApplicationName() == null) {
                    extensionSettings.setApplicationName(baseSettings.getApplicationName());
                }
                if (baseSettings.getApplicationVersion() != null && extensionSettings.getApplicationVersion() == null) {
                    extensionSettings.setApplicationVersion(baseSettings.getApplicationVersion());
                }
                if (baseSettings.getApplicationBundle() != null && extensionSettings.getApplicationBundle() == null) {
                    extensionSettings.setApplicationBundle(baseSettings.getApplicationBundle());
                }
                if (baseSettings.getGdprConsentString() != null && extensionSettings.getGdprConsentString() == null) {
                    extensionSettings.setGdprConsentString(baseSettings.getGdprConsentString());
                }
                if (baseSettings.isPropertySet("gdprEnabled") && !extensionSettings.isPropertySet("gdprEnabled")) {
                    extensionSettings.enableGdpr(baseSettings.isGdprEnabled());
                }
                if (baseSettings.isPropertySet("gdprPersonalDataIncluded") && !extensionSettings.isPropertySet("gdprPersonalDataIncluded")) {
                    extensionSettings.setGdprPersonalDataIncluded(baseSettings.isGdprPersonalDataIncluded());
                }
                if (baseSettings.getStoreUrl() != null && extensionSettings.getStoreUrl() == null) {
                    extensionSettings.setStoreUrl(baseSettings.getStoreUrl());
                }
                if (baseSettings.getLinearPlaybackPositions() != null && extensionSettings.getLinearPlaybackPositions() == null) {
                    extensionSettings.setLinearPlaybackPositions(baseSettings.getLinearPlaybackPositions());
                }
                if (baseSettings.getNonlinearPlaybackPositions() != null && extensionSettings.getNonlinearPlaybackPositions() == null) {
                    extensionSettings.setNonlinearPlaybackPositions(baseSettings.getNonlinearPlaybackPositions());
                }
                if (baseSettings.getInsertionPointFilter() != null && extensionSettings.getInsertionPointFilter() == null) {
                    extensionSettings.setInsertionPointFilter(baseSettings.getInsertionPointFilter());
                }
                if (baseSettings.getReferrerURL() != null && extensionSettings.getReferrerURL() == null) {
                    extensionSettings.setReferrerURL(baseSettings.getReferrerURL());
                }
                if (baseSettings.getMaxLinearBreakDuration() != 0 && extensionSettings.getMaxLinearBreakDuration() == 0) {
                    extensionSettings.setMaxLinearBreakDuration(baseSettings.getMaxLinearBreakDuration());
                }
                if (baseSettings.isPropertySet("assetFilteringDisabled") && !extensionSettings.isPropertySet("assetFilteringDisabled")) {
                    extensionSettings.disableAssetFiltering(baseSettings.isAssetFilteringDisabled());
                }
                if (baseSettings.isPropertySet("cacheBustingEnforced") && !extensionSettings.isPropertySet("cacheBustingEnforced")) {
                    extensionSettings.setEnforceCachebusting(baseSettings.isCacheBustingEnforced());
                }
            }
            merged.requestSettings = extension.requestSettings;
            if (base.contentMetadata != null) {
                // fill in unset metadata from the base request
                final ContentMetadata baseContent = base.contentMetadata;
                final ContentMetadata extensionContent = extension.contentMetadata;
                if (baseContent.getCategory() != null && extensionContent.getCategory() == null) {
                    extensionContent.setCategory(baseContent.getCategory());
                }
                if (baseContent.getContentForm() != null && extensionContent.getContentForm() == null) {
                    extensionContent.setContentForm(baseContent.getContentForm());
                }
                if (baseContent.getIdentifier() != null && extensionContent.getIdentifier() == null) {
                    extensionContent.setIdentifier(baseContent.getIdentifier());
                }
                if (baseContent.getContentPartner() != null && extensionContent.getContentPartner() == null) {
                    extensionContent.setContentPartner(baseContent.getContentPartner());
                }
                if (baseContent.getDuration() != 0.0F && extensionContent.getDuration() == 0.0F) {
                    extensionContent.setDuration(baseContent.getDuration());
                }
                if (baseContent.getFlags() != null && extensionContent.getFlags() == null) {
                    extensionContent.setFlags(baseContent.getFlags());
                }
                if (baseContent.getContentProviderInformation() != null && extensionContent.getContentProviderInformation() == null) {
                    extensionContent.copyContentProviderInformation(baseContent.getContentProviderInformation());
                }
                if (baseContent.getTags() != null && extensionContent.getTags() == null) {
                    extensionContent.setTags(baseContent.getTags());
                }
                if (baseContent.getCustomParameters() != null && extensionContent.getCustomParameters() == null) {
                    extensionContent.setCustomParameters(baseContent.getCustomParameters());
                }
            }
            merged.contentMetadata = extension.contentMetadata;
            pendingExtension = merged;
        }

        enqueueExtension(
                pendingExtension.contentMetadata,
                pendingExtension.requestSettings,
                RequestEntry.Type.EXTENSION,
                pendingExtension.extensionListener
        );
    }

    /**
     * Notifies the session of the fact that content playback has started.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public final void contentStarted()
    {
        if (state != SessionState.ManagedSessionStateBeforeContentPlayback &&
                state != SessionState.ManagedSessionStateDuringContentPause) {
            reportIllegalOperation("Did not expect content to start playing ");
            return;
        }

        if (state == SessionState.ManagedSessionStateBeforeContentPlayback) {
            state = SessionState.ManagedSessionStateDuringContentPlayback;
            if (phase == ContentPhase.INITIAL) {
                if (session != null) {
                    dispatcher.trackSession(TrackingEvent.CONTENT_STARTED, session);
                }
                phase = ContentPhase.STARTED;
            }
            return;
        }
        if (state != SessionState.ManagedSessionStateDuringContentPause) {
            return;
        }
        state = SessionState.ManagedSessionStateDuringContentPlayback;
        if (pauseInsertion != null) {
            if (pauseInsertion.handled) {
                closePauseInsertion();

            }
            return;
        }
        if (!pauseRequested) {
            return;
        }
        requestPauseAd();
    }

    /**
     * Notifies the session of the fact that content playback has finished.  Starts the end ad break
     * if there is one, otherwise ends the session.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public final void contentFinished()
    {
        if (state != SessionState.ManagedSessionStateDuringContentPlayback) {
            reportIllegalOperation("Did not expect content to finish playing ");
            return;
        }

        phase = ContentPhase.FINISHED;
        positions.timestamp = pulse.lastTimestamp;
        AdBreakImpl adBreak = adBreakSelector.finalAdBreak(positions);
        if (adBreak != null) {
            startAdBreak(adBreak);
        } else {
            endSession();
        }

    }

    /**
     * Notifies the library of current playback position.  Will trigger ad-injection for corresponding ad break if any.
     *
     * @param position the position of playback
     * @see PulseSession#contentPositionChanged(float position)
     */
    @Override
    public final void contentPositionChanged(final float position)
    {
        if (state != SessionState.ManagedSessionStateDuringContentPlayback) {
            reportIllegalOperation("Did not expect content to progress ");
            return;
        }

        positions.previousPosition = positions.position;
        positions.position = position;
        positions.timestamp = pulse.lastTimestamp;
        AdBreakImpl adBreak = adBreakSelector.progressAdBreak(positions);
        if (adBreak != null) {
            startAdBreak(adBreak);
        }
    }

    @Override
    public final void contentPaused()
    {
        if (state == SessionState.ManagedSessionStateDuringAdBreak) {
            // NOP for this method.
        } else if (state != SessionState.ManagedSessionStateDuringContentPlayback) {
            reportIllegalOperation("Did not expect content to pause ");
        } else {
            /*
            Create a pause insertion point, if we are allowed to do so.
             */
            PauseInsertionPoint point = adBreakSelector.createPauseInsertionPoint();
            if (point != null) {
                state = SessionState.ManagedSessionStateDuringContentPause;
                pauseInsertion = point;
                point.listener = this;

                PauseInsertionPoint internalIP = pauseInsertion;
                if (internalIP != null) {

                    pauseRequested = true;
                    internalIP.processAd();
                }
            }
        }
    }

    /**
     * Invoked when PulseSession is asking for start playing ad.
     *
     * @param ad    ad that should be started
     * @param width value passed on to the session listener
     */
    @Override
    public final void startAdPlayback(final PulseVideoAd ad, final float width)
    {
        if (sessionListener != null) {
            PulseLog.log("Pulse session signaled start ad playback.");
            sessionListener.startAdPlayback(ad, width);
        }
    }

    /**
     * called when your ad-break callback is finished.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public final void onAdBreakEnded()
    {
        adBreak = null;
        if (phase != ContentPhase.FINISHED) {
            startContent();
        } else {
            endSession();
        }
    }

    /**
     * reports illegal operation
     *
     * @param error the Error object to report
     */
    @Override
    public final void illegalOperationOccurred(final Error error)
    {
        if (sessionListener != null) {
            sessionListener.illegalOperationOccurred(error);
        }
    }
    //</editor-fold>

    //<editor-fold desc="PauseInsertionPoint#Listener">

    /**
     * Called when a pause ad should be displayed.
     *
     * @param ad the pause ad to show.
     */
    @Override
    public final void startAdDisplay(final PulsePauseAd ad)
    {
        if (sessionListener == null) {
            return;
        }
        PulseLog.log("Pulse session signaled start pause ad display.");
        sessionListener.showPauseAd(ad);
    }

    /**
     * Called when the pause insertion point has ended.
     */
    @Override
    public final void pauseInsertionPointEnded()
    {
        pauseInsertion = null;
    }
    //</editor-fold>

    //<editor-fold desc="Private">

    /**
     * Signals the session listener with the new ad break and starts it.
     *
     * @param newBreak new ad break
     */
    private void startAdBreak(final AdBreakImpl newBreak)
    {
        state = SessionState.ManagedSessionStateDuringAdBreak;
        adBreak = newBreak;
        adBreak.listener = this;
        adBreak.prepare();

        PulseLog.log("Pulse session signaled ad break start.");
        if (sessionListener != null) {
            sessionListener.startAdBreak(newBreak);
        }
        if (adBreak != null) {
            adBreak.begin();
        }
    }

    /**
     * Closes the ongoing pause ad and prepares the fetch of the new pause ad.
     */
    private void closePauseInsertion()
    {
        if (pauseInsertion == null) {
            return;
        }
        pauseInsertion.finishPauseAd();
        pauseInsertionPointEnded();
        requestPauseAd();
    }

    /**
     * Signals the session listener with the signal to start content playback.
     */
    private void startContent()
    {
        PulseLog.log("Pulse session signaled content start.");

        state = SessionState.ManagedSessionStateBeforeContentPlayback;
        if (sessionListener != null) {
            sessionListener.startContentPlayback();
        }
    }

    /**
     * Signals the session ended event to the listener.
     */
    private void endSession()
    {
        state = SessionState.ManagedSessionStateDone;

        PulseLog.log("Pulse session signaled session ended.");

        if (sessionListener != null) {
            sessionListener.sessionEnded();
        }
    }

    /**
     * Enqueues a pause ad request.
     */
    private void requestPauseAd()
    {
        if (!pauseRequested) {
            return;
        }

        RequestSettings settings = new RequestSettings();
        if (baseRequest.requestSettings != null) {
            settings = baseRequest.requestSettings.copy();
        }

        settings.setLinearPlaybackPositions(new ArrayList<>());
        settings.setNonlinearPlaybackPositions(new ArrayList<>());
        settings.setInsertionPointFilter(new ArrayList<>(Collections.singletonList(RequestSettings.InsertionPointType.ON_PAUSE)));

        enqueueExtension(
                baseRequest.contentMetadata,
                settings,
                RequestEntry.Type.STANDARD,
                null
        );

    }

    /**
     * If there is no pending request and there is and extension in the queue start the next extension request.
     */
    final void processPendingExtensions()
    {
        if (queuedExtensions.isEmpty()) {
            return;
        }

        final RequestEntry nextExtension = queuedExtensions.get(0);

        if (session == null) {
            // session request has not completed yet, request session instead
            startRequest(nextExtension.contentMetadata, nextExtension.requestSettings);
            return;
        }

        // the session does not accept extensions right now
        if (session.extensionsBlocked) {
            return;
        }

        queuedExtensions.remove(0);
        pendingRequest = requester.requestInsertionPoints(
                session,
                nextExtension.contentMetadata,
                nextExtension.requestSettings,
                new AdRequester.SessionListener()
                {
                    @Override
                    public final void onSuccess(final AdSession extensionSession)
                    {
                        pendingRequest = null;
                        session = extensionSession;
                        //Explicitly assign new session to adBreakSelector
                        adBreakSelector.setSession(session);

                        if (nextExtension.type == RequestEntry.Type.EXTENSION) {
                            PulseSessionExtensionListener listener = nextExtension.extensionListener;
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }

                        //process further extensions
                        processPendingExtensions();
                    }

                    @Override
                    public final void onFailure(final Error error)
                    {
                        if (error != cancelError) {
                            failed = true;
                            pendingRequest = null;
                        }
                        processPendingExtensions();
                    }
                });

        if (failed) {
            pendingRequest = null;
        }
    }

    /**
     * Queues a session request and processes the queue.
     *
     * @param content  the content being played
     * @param settings the request settings
     * @param type     the {@link RequestEntry.Type} or how the extension should be handled.
     * @param listener with the session ready.
     */
    private void enqueueExtension(
            final ContentMetadata content,
            final RequestSettings settings,
            final int type,
            final PulseSessionExtensionListener listener)
    {
        final RequestEntry extension = new RequestEntry();
        extension.copyFrom(new RequestEntry(content, settings, type, listener));

        queuedExtensions.add(extension);
        processPendingExtensions();
    }

    /**
     * Helper method, to report an illegal operation occurred
     *
     * @param message The debug message to log in the console
     */
    private void reportIllegalOperation(final String message)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(message);

        switch (state) {

            case ManagedSessionStateBeforeStart:
                sb.append("before starting a content session.");
                break;
            case ManagedSessionStateWaiting:
                sb.append("while waiting for the session response from the server.");
                break;
            case ManagedSessionStateBeforeContentPlayback:
                sb.append("while waiting for content to start.");
                break;
            case ManagedSessionStateDuringContentPlayback:
                sb.append("while content is playing.");
                break;
            case ManagedSessionStateDuringAdBreak:
                sb.append("while inside an ad break");
                break;
            case ManagedSessionStateDuringContentPause:
                sb.append("While content is paused.");
                break;
            case ManagedSessionStateDone:
                sb.append("after session completed.");
                break;
            default:
                sb.append(state);
                break;
        }

        final String logMessage = sb.toString();
        final Error error =
                new Error(Error.Domain.CORE, Error.Core.INTERNAL_ERROR, logMessage);

        PulseLog.log("Illegal operation occurred: " + logMessage);

        if (sessionListener != null) {
            sessionListener.illegalOperationOccurred(error);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Enums">

    /**
     * Session State. Pulse uses it to keep track of where in the session lifecycle the app is at.
     */
    private enum SessionState
    {
        /*Before Pulse.StartSession*/
        ManagedSessionStateBeforeStart,

        /*After start session, while we're waiting for the session response.*/
        ManagedSessionStateWaiting,

        /*After loading is finished, before content playback starts*/
        ManagedSessionStateBeforeContentPlayback,

        /*During content playback*/
        ManagedSessionStateDuringContentPlayback,

        /*During content pause*/
        ManagedSessionStateDuringContentPause,

        /*During Ad break*/
        ManagedSessionStateDuringAdBreak,

        /*Session stopped or ended*/
        ManagedSessionStateDone,
    }

    /**
     * Phases of content playback.
     */
    private static final class ContentPhase
    {
        /**
         * Before Program stream begin playing.
         */
        public static final int INITIAL = 1;

        /**
         * Program stream is playing.
         */
        public static final int STARTED = INITIAL + 1;

        /**
         * Program stream has completed playing, and end ad break should be played.
         */
        public static final int FINISHED = STARTED + 1;

        /**
         * Returns an int array property, representing all available states, encapsulated within this enum type.
         */
        @SuppressWarnings("SpellCheckingInspection")
        public static final int[] STATES = {INITIAL, STARTED, FINISHED};

        /**
         * Prevents direct initialization of this enumeration type.
         */
        protected ContentPhase()
        {
            // this space intentionally left blank
        }
    }
    //</editor-fold>
}
