/*
 * Starts two kinds of requests against one host. requestInsertionPoints validates the settings and
 * drops insertion point types and playback positions the session already has, logging a warning
 * for each kind dropped. It then starts a SessionRequest, or reports failure if nothing is left to
 * request. requestPassback runs a fixed chain of state checks before starting a PassbackRequest.
 * Each request sets a busy flag (session.inRequest or ad.inPassbackRequest) that its wrapping
 * listener clears on either outcome. Every path returns a Request; failures return a plain Request
 * bound to the shared logger.
 */
package com.velmenix.pulse;

import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class AdRequester {
    String authToken;
    URL host;
    /**
     * Shared by this requester's warnings and failures and handed to every Request, SessionRequest
     * and PassbackRequest it creates.
     */
    Logger logger;
    String networkId;
    Session session;

    public interface InsertionPointListener {
        void onFailure(Error error);

        void onSuccess(InsertionPoint insertionPoint);
    }

    public interface SessionListener {
        void onFailure(Error error);

        void onSuccess(Session session);
    }

    /**
     * The fields are assigned first, then the host must be a bare scheme-and-authority URL. Any
     * path, query or fragment throws. Even a single trailing slash gives the path "/" and is
     * rejected.
     */
    public AdRequester(URL host, String networkId, String authToken) throws IllegalArgumentException {
        this.session = null;
        this.logger = new Logger();
        this.host = host;
        this.networkId = networkId;
        this.authToken = authToken;
        if (host == null) {
            throw new IllegalArgumentException("Parameter host may not be null.");
        }
        if (host.getPath().length() != 0) {
            throw new IllegalArgumentException("Host may not specify a path.");
        }
        if (this.host.getQuery() != null) {
            throw new IllegalArgumentException("Host may not specify a query string.");
        }
        if (this.host.getRef() != null) {
            throw new IllegalArgumentException("Host may not specify a hash part.");
        }
    }

    /**
     * Worked example with the default filter, no playback positions and a session that already
     * holds an ON_BEFORE_CONTENT point. PLAYBACK_POSITION is dropped for lack of positions, and
     * ON_BEFORE_CONTENT is excluded. typesToRequest becomes [ON_PAUSE, ON_CONTENT_END,
     * PLAYBACK_TIME], and a warning names ON_BEFORE_CONTENT.
     */
    public final Request requestInsertionPoints(final Session session, ContentMetadata metadata, RequestSettings settings, final SessionListener listener) {
        RequestSettings requestSettings;
        List<RequestSettings.InsertionPointType> requestedTypes;
        // A session already in a request is a caller error and throws, rather than going to the
        // listener.
        if (session.inRequest) {
            throw new IllegalStateException("The supplied session is already part of an ongoing request.");
        }
        // Invalid settings are logged as INVALID_ARGUMENT and sent to onFailure. The returned
        // Request starts nothing, and session.inRequest is left untouched.
        if (settings != null) {
            try {
                settings.validate();
            } catch (ValidationException e) {
                this.logger.log(new LogItem(LogItem.Source.SESSION, LogItem.Event.INVALID_ARGUMENT, e.error));
                listener.onFailure(e.error);
                return new Request(this.logger, LogItem.Source.SESSION);
            }
        }
        requestedTypes = settings != null ? settings.getInsertionPointFilter() : null;
        // A null or empty filter means every one of the five listed types is wanted.
        if (requestedTypes == null || requestedTypes.size() == 0) {
            requestedTypes = Arrays.asList(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT, RequestSettings.InsertionPointType.ON_CONTENT_END, RequestSettings.InsertionPointType.ON_PAUSE, RequestSettings.InsertionPointType.PLAYBACK_TIME, RequestSettings.InsertionPointType.PLAYBACK_POSITION);
        }
        List<RequestSettings.InsertionPointType> typesToRequest = new ArrayList<>();
        // From here all removals and the final setInsertionPointFilter act on requestSettings, not
        // on the settings reference passed in.
        if (settings != null) {
            requestSettings = settings.copy();
        } else {
            requestSettings = new RequestSettings();
        }
        List<Float> excludedPlaybackPositions = new ArrayList<>();
        // Only each existing point's first condition is read, so every insertion point needs at
        // least one condition or get(0) throws.
        for (InsertionPoint existingInsertionPoint : session.insertionPoints) {
            Condition condition = existingInsertionPoint.conditions.get(0);
            if (condition.type == Condition.Type.PLAYBACK_POSITION) {
                // The cast relies on PLAYBACK_POSITION conditions always being PropertyCondition
                // instances.
                PropertyCondition propertyCondition = (PropertyCondition) condition;
                float requestedPlaybackPosition = propertyCondition.value;
                if (requestSettings.getLinearPlaybackPositions() != null) {
                    // Removal goes through the iterator so the list can shrink during the loop;
                    // the list must be modifiable.
                    Iterator<Float> iterator = requestSettings.getLinearPlaybackPositions().iterator();
                    while (iterator.hasNext()) {
                        Float linearPositionToRequest = iterator.next();
                        // Exact float equality: with an existing point at 30.0 and linear
                        // positions [15.0, 30.0], the list becomes [15.0] and 30.0 is recorded. A
                        // position of 30.0001 would stay.
                        if (linearPositionToRequest.floatValue() == requestedPlaybackPosition) {
                            iterator.remove();
                            excludedPlaybackPositions.add(linearPositionToRequest);
                        }
                    }
                }
                if (requestSettings.getNonlinearPlaybackPositions() != null) {
                    Iterator<Float> iterator = requestSettings.getNonlinearPlaybackPositions().iterator();
                    while (iterator.hasNext()) {
                        Float nonLinearPositionToRequest = iterator.next();
                        if (nonLinearPositionToRequest.floatValue() == requestedPlaybackPosition) {
                            iterator.remove();
                            excludedPlaybackPositions.add(nonLinearPositionToRequest);
                        }
                    }
                }
            }
        }
        // Only a warning; the request continues with whatever positions remain.
        if (excludedPlaybackPositions.size() > 0) {
            Error error = new Error(Error.Domain.CORE, Error.Core.REQUESTED_EXISTING_PLAYBACK_POSITIONS, "Some playback positions were excluded from the request as they already exist: " + TextUtils.join(", ", excludedPlaybackPositions));
            this.logger.log(new LogItem(LogItem.Source.SESSION, LogItem.Event.WARNING, error));
        }
        boolean containsLinearPlaybackPositions = requestSettings.getLinearPlaybackPositions() != null && requestSettings.getLinearPlaybackPositions().size() > 0;
        boolean containsNonlinearPlaybackPositions = requestSettings.getNonlinearPlaybackPositions() != null && requestSettings.getNonlinearPlaybackPositions().size() > 0;
        // PLAYBACK_POSITION is requested only if it is in the filter and at least one linear or
        // nonlinear position survived removal. If all positions already exist, the type is
        // dropped.
        if (requestedTypes.contains(RequestSettings.InsertionPointType.PLAYBACK_POSITION) && (containsLinearPlaybackPositions || containsNonlinearPlaybackPositions)) {
            typesToRequest.add(RequestSettings.InsertionPointType.PLAYBACK_POSITION);
        }
        // ON_PAUSE is added whenever it is in the filter; existing points never exclude it.
        if (requestedTypes.contains(RequestSettings.InsertionPointType.ON_PAUSE)) {
            typesToRequest.add(RequestSettings.InsertionPointType.ON_PAUSE);
        }
        List<RequestSettings.InsertionPointType> excludedInsertionPointTypes = new ArrayList<>();
        // Existing ON_BEFORE_CONTENT, ON_CONTENT_END and PLAYBACK_TIME points exclude their type,
        // but only when that type was requested, and each type is recorded once. Other condition
        // types match no case and do nothing here.
        for (InsertionPoint existingInsertionPoint2 : session.insertionPoints) {
            switch (Collections.unmodifiableList(existingInsertionPoint2.conditions).get(0).type) {
                case ON_BEFORE_CONTENT:
                    if (!requestedTypes.contains(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT)) {
                        break;
                    } else {
                        if (!excludedInsertionPointTypes.contains(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT)) {
                            excludedInsertionPointTypes.add(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT);
                        }
                        break;
                    }
                case ON_CONTENT_END:
                    if (!requestedTypes.contains(RequestSettings.InsertionPointType.ON_CONTENT_END)) {
                        break;
                    } else {
                        if (!excludedInsertionPointTypes.contains(RequestSettings.InsertionPointType.ON_CONTENT_END)) {
                            excludedInsertionPointTypes.add(RequestSettings.InsertionPointType.ON_CONTENT_END);
                        }
                        break;
                    }
                case PLAYBACK_TIME:
                    if (!requestedTypes.contains(RequestSettings.InsertionPointType.PLAYBACK_TIME)) {
                        break;
                    } else {
                        if (!excludedInsertionPointTypes.contains(RequestSettings.InsertionPointType.PLAYBACK_TIME)) {
                            excludedInsertionPointTypes.add(RequestSettings.InsertionPointType.PLAYBACK_TIME);
                            break;
                        } else {
                            break;
                        }
                    }
            }
        }
        // Fixed order of typesToRequest: PLAYBACK_POSITION, ON_PAUSE, ON_BEFORE_CONTENT,
        // ON_CONTENT_END, PLAYBACK_TIME.
        if (requestedTypes.contains(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT) && !excludedInsertionPointTypes.contains(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT)) {
            typesToRequest.add(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT);
        }
        if (requestedTypes.contains(RequestSettings.InsertionPointType.ON_CONTENT_END) && !excludedInsertionPointTypes.contains(RequestSettings.InsertionPointType.ON_CONTENT_END)) {
            typesToRequest.add(RequestSettings.InsertionPointType.ON_CONTENT_END);
        }
        if (requestedTypes.contains(RequestSettings.InsertionPointType.PLAYBACK_TIME)) {
            if (!excludedInsertionPointTypes.contains(RequestSettings.InsertionPointType.PLAYBACK_TIME)) {
                typesToRequest.add(RequestSettings.InsertionPointType.PLAYBACK_TIME);
            }
        }
        // Warns only when something is still requested; if nothing remains, the failure below
        // reports the situation instead.
        if (excludedInsertionPointTypes.size() > 0 && typesToRequest.size() > 0) {
            Error error2 = new Error(Error.Domain.CORE, Error.Core.REQUESTED_EXISTING_INSERTION_POINT_TYPES, "Some insertion point types were excluded from the request as they already exist: " + describeInsertionPointTypes(excludedInsertionPointTypes));
            this.logger.log(new LogItem(LogItem.Source.SESSION, LogItem.Event.WARNING, error2));
        }
        if (typesToRequest.size() > 0) {
            // The flag is set before starting. Both callbacks clear it before forwarding, so a
            // listener may start a new request on the same session from inside its callback.
            session.inRequest = true;
            requestSettings.setInsertionPointFilter(typesToRequest);
            SessionRequest request = new SessionRequest(this.logger);
            request.requestSession(this.host, this.networkId, this.authToken, session, metadata, requestSettings, session.sessionContext, new SessionListener() {
                @Override
                public final void onSuccess(Session session2) {
                    session.inRequest = false;
                    listener.onSuccess(session2);
                }

                @Override
                public final void onFailure(Error error3) {
                    session.inRequest = false;
                    listener.onFailure(error3);
                }
            });
            return request;
        }
        // Reached when typesToRequest is empty. For example, a filter of [PLAYBACK_POSITION] whose
        // positions all exist already lands here. It logs ILLEGAL_OPERATION and fails through the
        // listener without setting inRequest.
        Error error3 = new Error(Error.Domain.CORE, Error.Core.REQUESTED_EXISTING_INSERTION_POINT_TYPES, "None of the provided insertion point types and/or playback positions can be requested again.");
        this.logger.log(new LogItem(LogItem.Source.SESSION, LogItem.Event.ILLEGAL_OPERATION, error3));
        listener.onFailure(error3);
        return new Request(this.logger, LogItem.Source.SESSION);
    }

    /**
     * adOrCreative supplies the tracking and the class that are checked; ad is the object whose
     * flags and tracking are changed. The checks run in order: ongoing passback, supported error
     * code, passbackEnabled, error already tracked, impression already tracked, passbacks
     * available. The first that fails calls onFailure and returns a plain Request.
     */
    private Request requestPassbackInternal(NonLinearCreative adOrCreative, final Ad ad, TrackingError error, final AdListener listener) {
        // Reported with the REQUESTED_PASSBACK_AFTER_IMPRESSION code through createError, which
        // logs ILLEGAL_OPERATION.
        if (ad.inPassbackRequest) {
            listener.onFailure(createError(Error.Core.REQUESTED_PASSBACK_AFTER_IMPRESSION, "The supplied ad, or creative's parent ad, is already part of an ongoing request."));
            return new Request(this.logger, LogItem.Source.AD);
        }
        // The code depends on the object's type. INVALID_ERROR produces a message naming the
        // simple class, e.g. "Error type not supported for Creative."
        TrackingError.ErrorCode eventCode = error.getErrorCode(adOrCreative);
        if (eventCode == TrackingError.ErrorCode.INVALID_ERROR) {
            Error error2 = new Error(Error.Domain.CORE, Error.Core.INVALID_TRACKING_ERROR, String.format("Error type not supported for %s.", adOrCreative.getClass().getSimpleName()));
            this.logger.log(new LogItem(LogItem.Source.AD, LogItem.Event.INVALID_ARGUMENT, error2));
            listener.onFailure(error2);
            return new Request(this.logger, LogItem.Source.AD);
        } else if (!ad.passbackEnabled) {
            String message = null;
            if (adOrCreative instanceof Ad) {
                message = "An Ad object must be ready before failing it in requestPassback.";
            } else if (adOrCreative instanceof Creative) {
                message = "The parent ad of a Creative object must be ready before failing it in requestPassback.";
            }
            Error error3 = new Error(Error.Domain.CORE, Error.Core.REQUESTED_PASSBACK_BEFORE_THIRD_PARTY_READY, message);
            this.logger.log(new LogItem(LogItem.Source.AD, LogItem.Event.ILLEGAL_OPERATION, error3));
            listener.onFailure(error3);
            return new Request(this.logger, LogItem.Source.AD);
        } else if (adOrCreative.getTracking().hasTracked(TrackingEvent.ERROR)) {
            listener.onFailure(createError(Error.Core.REQUESTED_PASSBACK_AFTER_ERROR, "Cannot request passback after reporting error."));
            return new Request(this.logger, LogItem.Source.AD);
        } else if (adOrCreative.getTracking().hasTracked(TrackingEvent.IMPRESSION)) {
            listener.onFailure(createError(Error.Core.REQUESTED_PASSBACK_AFTER_IMPRESSION, "Cannot request passback after tracking impression."));
            return new Request(this.logger, LogItem.Source.AD);
        } else if (!ad.hasPassbacks()) {
            Error error4 = new Error(Error.Domain.CORE, Error.Core.REQUESTED_PASSBACK_WHEN_NONE_AVAILABLE, String.format("Requested passback for %s, but none are available.", adOrCreative.getClass().getSimpleName()));
            this.logger.log(new LogItem(LogItem.Source.AD, LogItem.Event.ILLEGAL_OPERATION, error4));
            listener.onFailure(error4);
            return new Request(this.logger, LogItem.Source.AD);
        } else {
            // The parent ad's impression and error tracking are reset and the derived error code
            // is stored. Its pending trackables and errors are then emptied before the passback
            // request is created.
            ad.tracking.resetEvent(TrackingEvent.IMPRESSION);
            ad.tracking.clearEvent(TrackingEvent.ERROR);
            ad.tracking.setErrorCode(eventCode);
            ad.tracking.copyEvents(ad.tracking, TrackingEvent.ERROR, TrackingEvent.IMPRESSION);
            ad.pendingTrackables.clear();
            ad.pendingErrors.clear();
            // Set before the PassbackRequest exists; the wrapping listener clears it on success or
            // failure before forwarding the result.
            ad.inPassbackRequest = true;
            PassbackRequest request = new PassbackRequest(ad, new AdListener() {
                @Override
                public final void onSuccess(Ad requestedItem) {
                    ad.inPassbackRequest = false;
                    listener.onSuccess(requestedItem);
                }

                @Override
                public final void onFailure(Error error5) {
                    ad.inPassbackRequest = false;
                    listener.onFailure(error5);
                }
            }, this.logger);
            return request;
        }
    }

    /**
     * For an Ad, the same object is both checked and changed.
     */
    public final Request requestPassback(Ad ad, TrackingError error, AdListener listener) {
        return requestPassbackInternal(ad, ad, error, listener);
    }

    /**
     * For a Creative, the creative's tracking is checked but its parentAd is flagged and reset, so
     * parentAd must be non-null.
     */
    public final Request requestPassback(Creative creative, TrackingError error, AdListener listener) {
        return requestPassbackInternal(creative, creative.parentAd, error, listener);
    }

    public interface AdListener {
        void onFailure(Error error);

        void onSuccess(Ad ad);
    }

    /**
     * Joins enum names with ", ". For example, [ON_BEFORE_CONTENT, PLAYBACK_TIME] gives
     * "ON_BEFORE_CONTENT, PLAYBACK_TIME". An empty list falls back to five names, but the one call
     * here passes only a non-empty list.
     */
    private static String describeInsertionPointTypes(List<RequestSettings.InsertionPointType> types) {
        List<RequestSettings.InsertionPointType> defaultRequestedTypes = types;
        if (types.size() == 0) {
            defaultRequestedTypes = Arrays.asList(RequestSettings.InsertionPointType.ON_BEFORE_CONTENT, RequestSettings.InsertionPointType.ON_PAUSE, RequestSettings.InsertionPointType.ON_CONTENT_END, RequestSettings.InsertionPointType.PLAYBACK_POSITION, RequestSettings.InsertionPointType.PLAYBACK_TIME);
        }
        List<String> typeAsString = new ArrayList<>();
        for (RequestSettings.InsertionPointType insertionPointType : defaultRequestedTypes) {
            typeAsString.add(insertionPointType.name());
        }
        return TextUtils.join(", ", typeAsString);
    }

    /**
     * Always uses the CORE domain and logs with source AD and event ILLEGAL_OPERATION, then
     * returns the error for the caller to pass to onFailure.
     */
    private Error createError(int code, String message) {
        Error error = new Error(Error.Domain.CORE, code, message);
        this.logger.log(new LogItem(LogItem.Source.AD, LogItem.Event.ILLEGAL_OPERATION, error));
        return error;
    }
}
