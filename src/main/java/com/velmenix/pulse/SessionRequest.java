package com.velmenix.pulse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Session Pulse Request helper class.  Executes Pulse Requests with a {@link SessionLoader}.
 */
@SuppressWarnings("WeakerAccess")
final class SessionRequest extends Request
{

    SessionLoader session;

    //<editor-fold desc="Init">


    /**
     * Initializes a new instance of {@link SessionRequest}.
     *
     * @param sender The logging component to use when sending events to Pulse for this request.
     */
    SessionRequest(final LogSender sender)
    {
        super(sender, LogItem.Source.SESSION);
    }
    //</editor-fold>


    //<editor-fold desc="Overrides">


    /**
     * Overrides {@link Request#fail(Error)}: fails the session loader when one exists, otherwise the
     * request itself.
     *
     * @param error the Error object to pass to listener or error delegate
     */
    @SuppressWarnings( { "SameParameterValue", "ConstantConditions" })
    @Override
    public final void fail(final Error error)
    {
        if (session != null) {
            session.successfulCompletionCallback = null;
            session.failedCompletionCallback(error);
        } else {
            super.fail(error);
        }
    }
    //</editor-fold>


    //<editor-fold desc="SessionRequest">


    /**
     * Request a new Server Insertion Point Pulse session.
     *
     * @param urlParam              the url of the pulse server
     * @param networkID             Network ID for use in Pulse request
     * @param domain                the host for calling the transaction (http://web.example.com)
     * @param extensionSession      session to associate this session with
     * @param contentMetadata       Content metadata information
     * @param settings              Pulse request customizable settings
     * @param deprecatedPlayerToken player token passed on to the session URL.
     * @param listener              the listener that wants to hear about sessions
     */
    final void requestSession(
            final URL urlParam,
            final String networkID,
            final String domain,
            final AdSession extensionSession,
            final ContentMetadata contentMetadata,
            final RequestSettings settings,
            final String deprecatedPlayerToken,
            final AdRequester.SessionListener listener)
    {
        Error validationError;
        //Make sure we have valid arguments
        try {
            if (contentMetadata != null) {
                contentMetadata.validate();
            }
            if (settings != null) {
                settings.validate();
            }
            validationError = null;
        } catch (PulseErrorException error) {
            validationError = error.error;
        }
        if (validationError != null) {
            logger.send(new LogItem(
                    LogItem.Source.SESSION,
                    LogItem.Event.INVALID_ARGUMENT,
                    validationError
            ));
            listener.onFailure(validationError);
            return;
        }

        final URL sessionUrl = SessionUrlBuilder.build(
                urlParam,
                domain,
                networkID,
                settings,
                contentMetadata,
                deprecatedPlayerToken
        );

        if (extensionSession == null) {
            // initial request
            sendRequest(sessionUrl, listener,
                       settings != null && settings.isCacheBustingEnforced());
        } else {
            // extension request
            sendRequest(sessionUrl, new AdRequester.SessionListener()
            {
                @Override
                public final void onSuccess(final AdSession extension)
                {
                    if (!extension.id.equals(extensionSession.id)) {
                        Error error =
                                new Error(Error.Domain.CORE, Error.Core.RECEIVED_INVALID_RESPONSE,
                                          "The extension session id does not match the original session id.");
                        logger.send(
                                new LogItem(LogItem.Source.SESSION, LogItem.Event.GENERAL_ERROR, error));
                        listener.onFailure(error);
                    } else {
                        mergeExtensionSession(extension, extensionSession);
                        listener.onSuccess(extensionSession);
                    }
                }

                @Override
                public final void onFailure(final Error error)
                {
                    listener.onFailure(error);
                }
            }, settings != null && settings.isCacheBustingEnforced());
        }
    }

    /**
     * Helper method, to initiate a Pulse request utilizing HTTPRequest responseCallback.
     *
     * @param requestURL The URL to utilize for the request
     * @param listener   helper class to handle successful/failure of requests
     */
    private void sendRequest(
            final URL requestURL,
            final AdRequester.SessionListener listener,
            boolean  enableCacheBusting)
    {
        execute(requestURL, Request.DEFAULT_REQUEST_TYPE , new HTTPRequest.RequestCallback()
        {
            @Override
            public final void onSuccess(final String content)
            {
                final AdSession adsPayload;
                try {
                    adsPayload = new SessionParser().parse(content);
                } catch (PulseErrorException error) {
                    logger.send(new LogItem(
                            LogItem.Source.SESSION,
                            LogItem.Event.INVALID_RESPONSE,
                            error.error
                    ));
                    listener.onFailure(error.error);
                    return;
                }
                session = new SessionLoader(
                        adsPayload,
                        listener,
                        logger,
                        enableCacheBusting
                );
            }

            @Override
            public final void onError(final Error error)
            {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Helper method, allows for the restoring of previously existing sessions.
     *
     * @param loadedSession The session to restore
     * @param listener      helper class to handle successful/failure of restoration
     */
    final void restoreSession(final AdSession loadedSession, final AdRequester.SessionListener listener)
    {
        session = new SessionLoader(loadedSession, listener, logger);
    }

    /**
     * Helper method, to merge the list of insertion points of an extension into an {@link AdSession}
     *
     * @param extensionSession The extension session. The session to modify from
     * @param baseSession      The base session. The session that will be modified
     */
    static void mergeExtensionSession(AdSession extensionSession, AdSession baseSession)
    {
        baseSession.sharedState = extensionSession.copySharedState();
        baseSession.sharedAttributes = extensionSession.sharedAttributes;

        //
        //  Identify which IPs need to stick around.
        //
        Set<Object> playbackPositions = new HashSet<>();
        for (AdResponse posInsertionPoint : baseSession.insertionPoints == null ? Collections.<AdResponse>emptyList() : baseSession.insertionPoints) {
            Condition insertionCondition = Collections.unmodifiableList(posInsertionPoint.conditions).get(0);
            if (insertionCondition instanceof PropertyCondition && insertionCondition.type == Condition.Type.PLAYBACK_POSITION) {
                playbackPositions.add(((PropertyCondition) insertionCondition).value);
            }
        }

        //
        //  Merge.
        //
        List<AdResponse> mergedSessionAdResponses =
                baseSession.insertionPoints == null ? new ArrayList<AdResponse>() : new ArrayList<>(baseSession.insertionPoints);
        for (AdResponse responseIP : extensionSession.insertionPoints) {
            Condition condition = Collections.unmodifiableList(responseIP.conditions).get(0);
            boolean shouldStick;
            if (condition.type != Condition.Type.PLAYBACK_POSITION) {
                shouldStick = false;
                for (AdResponse extIP : baseSession.insertionPoints == null ? Collections.<AdResponse>emptyList() : baseSession.insertionPoints) {
                    Condition extCondition = Collections.unmodifiableList(extIP.conditions).get(0);
                    if (condition.type == extCondition.type) {
                        if (condition.type == Condition.Type.ON_PAUSE) {
                            //unstick existing
                            mergedSessionAdResponses.remove(extIP);
                        } else {
                            shouldStick = true;
                        }
                        break;
                    }
                }
            } else {
                shouldStick = playbackPositions.contains(((PropertyCondition) condition).value);
            }

            if (!shouldStick) {
                mergedSessionAdResponses.add(responseIP);
            }
        }
        baseSession.insertionPoints = mergedSessionAdResponses;
    }

    //</editor-fold>

}
