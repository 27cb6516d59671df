/*
 * Each report holds one tracking event name, a list of tracking URLs and an ad break and media
 * identifier, which default to "". createTrackingMap turns a JSON array of entries with "event"
 * and "url" into a map of reports. It translates each event name for the given tracking type with
 * translateTrackingEventName and checks each URL by building a java.net.URL. Bad URLs are added to
 * the broker's parsing error list, and entries that share a key are merged into one report. The
 * static isValid checks test membership in the Constant event arrays, and categoryForEvent is
 * built from two of them.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Report parsed from Vast and containing tracking urls.
 * 
 */
public final class TrackingReport
{
    /**
     * The translated event name, fixed at construction. Progress events all store "progress" here
     * even though the map keys them by their raw name.
     */
    private final String mTrackingEvent;
    /**
     * Owned by this report: constructors copy any list passed in, and getTrackingUrls hands out a
     * read-only view, so only addTrackingUrl(s) and removeTrackingUrls change it.
     */
    private final List<String> mTrackingUrls;

    /**
     * Constructors turn a null identifier into "", but the setters store whatever they are given,
     * including null.
     */
    private String mAdbreakIdentifier;
    private String mMediaIdentifier;

    /**
     * Tracking type identifying the area of vast used to open the tracking
     */
    enum TrackingType
    {
        ADBREAK,
        COMPANION,
        LINEAR,
        NONLINEAR,
        INTERACTIVE,
        OTHER
    }

    static Map<String, TrackingReport> createTrackingMap(final JSONArray aTrackingArray,
                                                         final TrackingType iTrackingType,
                                                         final AnalyticBroker iBroker)
    {
        // A null array gives an empty map rather than null, so callers can iterate without a
        // check.
        if (null == aTrackingArray)
        {
            return new HashMap<String, TrackingReport>();
        }

        Map<String, TrackingReport> lTrackingMap = new HashMap<String, TrackingReport>();

        for (int lIndex = 0; lIndex < aTrackingArray.length(); lIndex++)
        {
            JSONObject lTrackEntry = aTrackingArray.optJSONObject(lIndex);

            // optString gives "" when "url" is missing, and new URL("") throws
            // MalformedURLException, so such entries end up in the error branch below.
            String lUrlString = lTrackEntry.optString("url");

            // Any event name containing "progress" counts, and translation then renames it to
            // "progress".
            boolean lIsProgressEvent = lTrackEntry.optString("event").contains("progress");

            final String lKey = lTrackEntry.optString("event");
            // May be null when the name is invalid for this tracking type and has no legacy
            // mapping.
            String lEvent = TrackingReport.translateTrackingEventName(lTrackEntry.optString("event"),
                                                                      lIsProgressEvent,
                                                                      iTrackingType);

            // The URL is checked before the report is looked up, so a bad URL never creates or
            // extends a report, even when its event name is valid.
            try
            {
                // Only used to validate the url
                new URL(lUrlString);
            }
            catch (MalformedURLException e)
            {
                // Discard bad url
                YoLog.w(Constant.getLogTag(), "Discarding invalid tracking URL " + lUrlString);

                ParsingErrors.Error lError =
                    new ParsingErrors.Error(null,
                                            "Invalid tracking URL",
                                            "Bad tracking url:" + lUrlString + " event:" + lEvent);
                // The error is recorded on the shared broker list and the loop moves on, so one
                // bad entry does not abort the rest of the array.
                iBroker.getParsingErrorsList().add(lError);
                continue;
            }

            // Progress events are keyed by their raw event name, others by the translated name
            TrackingReport lTrackingEvent =
                lTrackingMap.get(lIsProgressEvent ? lKey : lEvent);

            // Example: two entries whose names both translate to X give one report with two URLs.
            // Two progress entries with different raw names give two reports, each with event
            // "progress".
            if (null == lTrackingEvent && !TextUtils.isEmpty(lEvent))
            {
                lTrackingEvent = new TrackingReport(lEvent, lUrlString);
                lTrackingMap.put(lIsProgressEvent ? lKey : lEvent, lTrackingEvent);
            }
            else if (null != lTrackingEvent)
            {
                // URLs are appended with no duplicate check, so repeated entries give repeated
                // URLs.
                lTrackingEvent.addTrackingUrl(lUrlString);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid event : " + lEvent);
            }
        }

        return lTrackingMap;
    }

    /**
     * Translates a tracking event name into the name used for the given tracking type. Progress
     * events are all named "progress"; invalid linear and non-linear events are mapped through the
     * legacy event names, other invalid events give null.
     * 
     * @param aEventName
     * @param aIsProgressEvent
     * @param aTrackingType
     * @return the translated event name, or null if it is not valid
     */
    static String translateTrackingEventName(final String aEventName,
                                             final boolean aIsProgressEvent,
                                             final TrackingType aTrackingType)
    {
        String lEventName = aEventName;

        // All progress events share the same event name.
        if (aIsProgressEvent)
        {
            lEventName = "progress";
        }

        // For LINEAR, names that are valid linear events or "progress" pass through unchanged. Any
        // other name is replaced by its legacy mapping entry, which may be null.
        if (aTrackingType.equals(TrackingType.LINEAR) &&
            !TrackingReport.isValidLinearEvent(lEventName) &&
            !"progress".equals(lEventName))
        {
            // Convert older event name to new, if exists
            String lNewName =
                Constant.mLegacyEventMapping.get(lEventName);

            return lNewName;
        }
        else if (aTrackingType.equals(TrackingType.NONLINEAR) &&
            !TrackingReport.isValidNonLinearEvent(lEventName))
        {
            // Convert older event name to new, if exists
            String lNewName =
                Constant.mLegacyEventMapping.get(lEventName);

            return lNewName;
        }
        else if (aTrackingType.equals(TrackingType.COMPANION) &&
            !TrackingReport.isValidCompanionEvent(lEventName))
        {
            // Companion, ad break and interactive names have no legacy fallback, so an invalid
            // name is dropped.
            return null;
        }
        else if (aTrackingType.equals(TrackingType.ADBREAK) &&
            !TrackingReport.isValidAdBreakEvent(lEventName))
        {
            return null;
        }
        else if (aTrackingType.equals(TrackingType.INTERACTIVE) &&
            !TrackingReport.isValidInteractiveEvent(lEventName))
        {
            return null;
        }

        // Reached for valid names and for OTHER, which passes any name through unchanged.
        return lEventName;
    }

    /**
     * Copy constructor
     * 
     * @param aTrackingEvent
     */
    TrackingReport(TrackingReport aTrackingEvent)
    {
        mTrackingEvent = aTrackingEvent.mTrackingEvent;
        // The URL list is copied, so changing the copy's URLs leaves the source report untouched.
        mTrackingUrls = new ArrayList<String>(aTrackingEvent.mTrackingUrls);
        mAdbreakIdentifier = aTrackingEvent.getAdbreakIdentifier();
        mMediaIdentifier = aTrackingEvent.getMediaIdentifier();
    }

    TrackingReport(final String aEvent, final List<String> aTrackingUrls)
    {
        this(aEvent, aTrackingUrls, "", "");
    }

    TrackingReport(final String aEvent,
                   final List<String> aTrackingUrls,
                   final String aAdbreakId,
                   final String aMediaId)
    {
        mTrackingEvent = aEvent;
        // Copying means later changes to the caller's list do not reach this report.
        mTrackingUrls = new ArrayList<String>(aTrackingUrls);

        mAdbreakIdentifier = aAdbreakId == null ? "" : aAdbreakId;
        mMediaIdentifier = aMediaId == null ? "" : aMediaId;
    }

    TrackingReport(final String aEvent, final String aTrackingUrl)
    {
        this(aEvent, aTrackingUrl, "", "");
    }

    TrackingReport(final String aEvent,
                   final String aTrackingUrl,
                   final String aAdbreakId,
                   final String aMediaId)
    {
        mTrackingEvent = aEvent;

        // A growable ArrayList is used so addTrackingUrl can append to a report created from one
        // URL.
        ArrayList<String> lTrackingUrls = new ArrayList<String>();
        lTrackingUrls.add(aTrackingUrl);
        mTrackingUrls = lTrackingUrls;

        mAdbreakIdentifier = aAdbreakId == null ? "" : aAdbreakId;
        mMediaIdentifier = aMediaId == null ? "" : aMediaId;
    }

    @Override
    public String toString()
    {
        StringBuilder aStringBuilder = new StringBuilder();

        aStringBuilder.append("Event:");
        aStringBuilder.append(mTrackingEvent);

        for (String aUrl : mTrackingUrls)
        {
            aStringBuilder.append("\n - Url:");
            aStringBuilder.append(aUrl);
        }

        return aStringBuilder.toString();
    }

    /*
     * Methods for onward consumption, but concealed to all but the interface package.
     */

    /**
     * Add an additional tracking url to an existing event
     * 
     * @param aTrackingUrl
     *            additional tracking url for this event
     */
    void addTrackingUrl(String aTrackingUrl)
    {
        mTrackingUrls.add(aTrackingUrl);
    }

    void addTrackingUrls(List<String> aTrackingUrls)
    {
        mTrackingUrls.addAll(aTrackingUrls);
    }

    String getEventType()
    {
        return mTrackingEvent;
    }

    List<String> getTrackingUrls()
    {
        // The view is read-only but live, so it shows URLs added or cleared later.
        return Collections.unmodifiableList(mTrackingUrls);
    }

    void removeTrackingUrls()
    {
        mTrackingUrls.clear();
    }

    public String getAdbreakIdentifier()
    {
        return mAdbreakIdentifier;
    }

    public String getMediaIdentifier()
    {
        return mMediaIdentifier;
    }

    void setMediaIdentifier(String aMediaIdentifier)
    {
        mMediaIdentifier = aMediaIdentifier;
    }

    void setAdbreakIdentifier(String aAdbreakIdentifier)
    {
        mAdbreakIdentifier = aAdbreakIdentifier;
    }

    static boolean isValidTimelineEvent(final String aEvent)
    {
        // Each check wraps the Constant array and scans it linearly with equals, so a null name
        // matches only if the array holds null.
        return Arrays.asList(Constant.mTimelineEvents)
            .contains(aEvent);
    }

    static boolean isValidLinearEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mLinearEvents).contains(aEvent);
    }

    static boolean isValidPlayerOperationEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mPlayerOperationEvents)
            .contains(aEvent);
    }

    static boolean isValidNonLinearEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mNonLinearEvents).contains(aEvent);
    }

    static boolean isValidVisibleEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mVisibleEvents).contains(aEvent);
    }

    static boolean isValidCompanionEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mCompanionEvents).contains(aEvent);
    }

    static boolean isValidInteractiveEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mInteractiveEvents).contains(aEvent);
    }

    static boolean isValidVerificationEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mVerificationEvents).contains(aEvent);
    }

    static boolean isValidAdBreakEvent(final String aEvent)
    {
        return Arrays.asList(Constant.mAdBreakEvents).contains(aEvent);
    }

    static int categoryForEvent(String aEventName)
    {
        // Ad break membership is tested first, so a name in both lists gets 1. A name in neither
        // list gets 0.
        if (TrackingReport.isValidAdBreakEvent(aEventName))
        {
            return 1;
        }
        else if (TrackingReport.isValidTimelineEvent(aEventName))
        {
            return 2;
        }
        return 0;
    }

}
