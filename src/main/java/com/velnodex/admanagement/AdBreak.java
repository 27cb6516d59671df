package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * A representation of an Ad Break in the manifest or playlist.
 * 
 */
final public class AdBreak implements XmlValidation, AdBreakEventHandler {

    private final String mAdSourceData;
    private Map<String, String> mInputData;

    public enum BreakType {
        LINEAR,
        NONLINEAR,
        DISPLAY;

        public String getValue() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Category {
        SINGLEAVAIL,
        INTERSTITIAL,
        MULTIAVAIL,
        NONLINEAR;

        /**
         * equalsIgnoreCase(null) is false, so a null or empty category also falls back to
         * SINGLEAVAIL.
         */
        static Category lookup(String val) {
            for (Category c : Category.values()) {
                if (c.name().equalsIgnoreCase(val)) {
                    return c;
                }
            }
            // Fallback return singleAvail
            return SINGLEAVAIL;
        }
    }

    public enum AdBreakStatus {
        SCHEDULED,
        RESOLVED
    }

    //Internal Structure to avoid many parameters in the AdBreak constructor
    static class AdbreakData {

        List<Advert> mAdverts = new ArrayList<>();
        Map<String, TrackingReport> mTimelineTrackingMap = new HashMap<>();
        String mTrackingEvent;
        long mStart;
        int mDuration;
        long mEarlyReturn;
        String mPosition;
        BreakType mBreakType;
        String mDurationString;
        String mIdentifier;
        String mAdTagURI;
        String mVelnodexId;
        XmlNode mExtension;
        String mCategory;
        String mAdSourceData;
        List<String> mPodIds;
        Map<String, String> mMacros;
        /**
         * Final, so clear() empties this same map in place.
         */
        final Map<String, String> mInputData = new HashMap<>();

        /**
         * Resets only the fields listed here. mVelnodexId, mCategory, mExtension, mPodIds,
         * mMacros, mAdSourceData and mDurationString keep their values.
         */
        void clear() {
            mAdverts = new ArrayList<>();
            mTimelineTrackingMap = new HashMap<>();
            mTrackingEvent = null;
            mStart = 0;
            mDuration = 0;
            mPosition = null;
            mBreakType = null;
            mIdentifier = null;
            mAdTagURI = null;
            mEarlyReturn = 0;
            mInputData.clear();
        }
    }

    private ArrayList<Advert> mAdverts = new ArrayList<>();
    private int mDuration;
    private String mPosition;
    private XmlNode mExtensions;
    private long mStartMillis;
    private final BreakType mBreakType;
    private String mAdTagURI;
    private final String mVelnodexId;
    private String mIdentifier;
    private Map<String, TrackingReport> mTrackingMap;
    private AdBreakStatus mStatus = AdBreakStatus.SCHEDULED;
    private Category mCategory;
    final List<String> mPodIds;
    final Map<String, String> mMacros;
    private AnalyticBroker mBroker;

    static AdBreak createLinearAdBreak(JSONObject linearAdBreak, AnalyticBroker broker) {
        AdbreakData data = new AdbreakData();

        data.mBreakType = BreakType.LINEAR;
        data.mVelnodexId = linearAdBreak.optString("velnodexId");
        data.mStart = ConversionUtils.timeStringtoMillis(linearAdBreak.optString("timeOffset"));
        data.mDuration = ConversionUtils.timeStringtoMillis(linearAdBreak.optString("duration"));
        data.mCategory = linearAdBreak.optString("category");
        data.mPosition = linearAdBreak.optString("position");
        data.mPodIds = JSONUtil.toListOfString(linearAdBreak.optJSONArray("pods"));
        data.mMacros = JSONUtil.toMap(linearAdBreak.optJSONObject("macros"));
        // The raw strings are kept so createParsingErrors can quote them. Map.copyOf in the
        // constructor rejects null values, and optString never returns null.
        data.mInputData.put("timeOffset", linearAdBreak.optString("timeOffset"));
        data.mInputData.put("duration", linearAdBreak.optString("duration"));

        return new AdBreak(data, broker);
    }

    static AdBreak createNonLinearOrDisplayAdBreak(BreakType breakType, Pod pod, long startTime, String position, AnalyticBroker broker) {
        AdBreak adBreak = null;
        // Returns null for a missing pod, a pod without an item of this type, or a LINEAR type.
        // Linear breaks come from createLinearAdBreak instead.
        if (pod != null && pod.getPodItem(breakType) != null && breakType != BreakType.LINEAR) {
            PodItem podItem = pod.getPodItem(breakType);
            AdbreakData data = new AdbreakData();
            data.mVelnodexId = podItem.getBreakId();
            data.mBreakType = podItem.getBreakType();
            data.mExtension = podItem.getExtensions();
            data.mTimelineTrackingMap = podItem.getTrackingEvents();
            data.mIdentifier = podItem.getBreakId();
            data.mStart = startTime;
            data.mPosition = position;
            data.mCategory = Category.NONLINEAR.name();
            data.mAdverts = podItem.createNonLinearAdverts(startTime);

            adBreak = new AdBreak(data, broker);
            // RESOLVED must be set before isValid runs. An empty break with no tracking is
            // rejected only in that status. An invalid break is still returned after its errors
            // are recorded.
            adBreak.setStatus(AdBreakStatus.RESOLVED);

            if (!data.mAdverts.isEmpty()) {
                // The constructor does not take data.mAdverts, so adverts enter only here.
                // setAdverts also lays out their start times from startTime.
                adBreak.setAdverts(data.mAdverts);
            }

            if (!adBreak.isValid()) {
                adBreak.createParsingErrors(adBreak.getInputData(), broker);
            }
        }

        return adBreak;
    }

    /**
     * Creates and initialises an Ad Break.
     */
    AdBreak(AdbreakData data, AnalyticBroker broker) {

        mStartMillis = data.mStart;
        mDuration = data.mDuration;
        // A non-null map is used as is, not copied, so clearing or removing entries here also
        // changes data's map.
        mTrackingMap = data.mTimelineTrackingMap == null ? new HashMap<>() : data.mTimelineTrackingMap;
        mBreakType = data.mBreakType == null ? BreakType.LINEAR : data.mBreakType;
        // Uses mBreakType after the LINEAR default has been applied, not the raw data value.
        mPosition = normalisePosition(data.mPosition, data.mStart, mBreakType);
        mIdentifier = data.mIdentifier;
        mVelnodexId = data.mVelnodexId;
        mExtensions = data.mExtension;
        mAdTagURI = data.mAdTagURI;
        mAdSourceData = data.mAdSourceData;
        mCategory = Category.lookup(data.mCategory);
        mPodIds = data.mPodIds;
        mMacros = data.mMacros;
        // Immutable copy, so getInputData callers cannot modify it. Map.copyOf throws on null keys
        // or values.
        mInputData = Map.copyOf(data.mInputData);
        mBroker = broker;
    }

    /**
     * Gets the duration of the Ad Break in milliseconds.
     * 
     * @return The Ad Break duration in milliseconds
     */
    public int getDuration() {

        return mDuration;
    }

    /**
     * Gets the position of the advert break within the programme.
     * 
     * @return The position of the Ad Break
     */
    public String getPosition() {

        return mPosition;
    }

    /**
     * Gets the time offset of the advert break within the programme in milliseconds.
     * 
     * @return The time offset of the Ad Break in milliseconds
     */
    public long getStart() {

        return mStartMillis;
    }

    /**
     * Gets a list of adverts within the Ad Break.
     * 
     * @return A List of Advert instances
     */
    public List<Advert> getAdverts() {

        // Read-only view. It still reflects later changes made inside this break.
        return Collections.unmodifiableList(mAdverts);
    }

    /**
     * Extensions associated with the AdBreak. 
     */
    public XmlNode getExtensions() {

        return mExtensions;
    }

    /**
     * Break Type associated with AdBreak. 
     */
    public BreakType getAdBreakType() {

        return mBreakType;
    }

    /**
     * Unique Identifier. 
     */
    public String getIdentifier() {

        return mIdentifier;
    }

    /**
     * Gets the remaining time for the Advert break, measured from the start of the first advert
     * and capped at the break duration.
     *
     * This method returns zero when the break has no adverts.
     * 
     * @param currentTime Time offset into the programme timeline in milliseconds
     * @return Remaining time in milliseconds
     */
    public long getRemainingTime(long currentTime) {

        //if there isn't an advert yet
        long remainingTime = (mAdverts.isEmpty() ? 0 : Math.min(mAdverts.get(0).getStart() + 
                getDuration() - currentTime, getDuration()));
        // taking care of negative values
        remainingTime = Math.max(0, remainingTime);

        // Example: first advert starts at 10000 and duration is 30000. At 25000 this returns
        // 15000, at 5000 it is capped at 30000, and at 50000 it is clamped to 0.
        return remainingTime;
    }

    /**
     * Returns true if the Ad Break has one or more active Adverts. 
     */
    public boolean isActive() {

        for (Advert advert : mAdverts) {
            if (advert.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks inactive all the advert which belongs in the break. 
     */
    public void setInactive() {

        // Non-linear breaks keep their adverts active and their tracking map intact.
        if (isNonLinear()) {
            return;
        }

        for (Advert advert : mAdverts) {
            advert.setInactive();
        }

        // Once cleared, getTrackingReport returns null for every break-level event.
        mTrackingMap.clear();
    }

    /**
     * Returns true if the Ad Break is of type non-linear.
     *
     * @return true if nonlinear or false otherwise
     */
    public boolean isNonLinear() {

        return mBreakType != BreakType.LINEAR;
    }

    /**
     * Returns true if the Ad Break is a place holder.
     *
     * @deprecated This method has been deprecated without replacement
     * @return true if a placeholder or false otherwise
     */
    @Deprecated
    public boolean isPlaceholder() {

        return mAdTagURI != null;
    }

    /**
     * Returns the AdBreak status of this Ad Break. 
     */
    public AdBreakStatus getStatus() {

        return mStatus;
    }

    public Category getCategory() {

        return mCategory;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%n--- AdBreak ---%n breakType:%s start:%d milliseconds, duration:%d, position:%s%n Number of adverts:%d%n",
                mBreakType.getValue(), mStartMillis, mDuration, mPosition, mAdverts.size()));

        if (mPodIds != null && !mPodIds.isEmpty()) {
            sb.append(" Pod Ids:");

            for (String str : mPodIds) {
                sb.append(str);
                // A separator follows every id, including the last.
                sb.append(", ");
            }

            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Removes all adverts that follow the one covering the supplied offset and truncates
     * the overall duration of the break at that point.
     * 
     * @param timeOffset The offset from the start of the break that the break should be truncated at
     * @return Returns true if the break has been truncated
     */
    boolean adjustForEarlyReturn(long timeOffset) {

        // timeOffset is relative to the break start. Example: start 60000 and offset 45000 give
        // 105000. With adverts [60000,90000), [90000,120000) and [120000,150000), the second
        // advert is cut at 105000, the third is dropped, and the duration becomes 45000.
        long earlyReturnTime = mStartMillis + timeOffset;
        Advert advert = getAdvert(earlyReturnTime);
        if (advert != null) {
            int positionInList = mAdverts.indexOf(advert);
            // The tail is cleared before any removal at positionInList, so that index is still
            // correct below.
            mAdverts.subList(positionInList +1, mAdverts.size()).clear();
            if (advert.getStart() == earlyReturnTime) {
                // If equal then the advert is dropped entirely
                mAdverts.remove(positionInList);
            }
            else {
                // If we fall within an advert then it is truncated at the early return time
                advert.adjustForEarlyReturn(earlyReturnTime);
            }

            // If no advert covers the offset, nothing changes and false is returned.
            mDuration = (int) (earlyReturnTime - mStartMillis);
            return true;
        }
        return false;
    }

    /**
     * Expands the duration of the break when its last advert extends beyond the break's end.
     * 
     * @param adBreak - AdBreak
     * @return Returns true if the duration has been changed, otherwise false
     */
    static boolean adjustDurationToLastAdvert(AdBreak adBreak) {
        List<Advert> adverts = adBreak.getAdverts();
        if (!adverts.isEmpty()) {
            Advert lastAdvert = adverts.get(adverts.size() - 1);
            // Tolerance of 250 ms is set to prevent the Duration of breaks from changing for minor fluctations.
            if (lastAdvert.getEnd() > (adBreak.getEndTime() + 250)) {
                // Duration only ever grows here. Example: start 0, duration 30000, last advert
                // ending at 30200 leaves it unchanged; ending at 30300 sets 30300.
                adBreak.setDuration((int)(lastAdvert.getEnd() - adBreak.getStart()));
                return true;
            }
        }
        return false;
    }

    public String getAdTagURI() {

        return mAdTagURI;
    }

    /**
     * Returns an advert with media identifier which matches the specified identifier.
     * 
     * @param identifier The advert identifier to match against
     * @return The matching Advert instance if one exists, null otherwise
     */
    Advert getAdvertFromIdentifier(String identifier) {

        for (Advert advert : mAdverts) {
            // Each advert's media identifier must be non-null here. A null identifier argument
            // matches nothing.
            if (advert.getMediaIdentifier().equals(identifier)) {
                return advert;
            }
        }

        return null;
    }

    /**
     * Returns the Advert that falls over the timestamp. 
     */
    Advert getAdvert(long timestamp) {

        for (Advert advert : mAdverts) {
            // Intervals are half-open, so at a boundary the later advert matches. Example: at
            // 90000, an advert covering [60000,90000) does not match and [90000,120000) does.
            if ((advert.getStart() <= timestamp) && (timestamp < advert.getEnd())) {
                return advert;
            }
        }

        return null;
    }

    /**
     * Returns the advert which contains the specified creative 
     */
    Advert getAdvertForCreative(Creative creative) {

        for (Advert advert : mAdverts) {
            if (advert.containsCreative(creative)) {
                return advert;
            }
        }
        return null;
    }

    /**
     * Returns Tracking List set on this Ad Break. 
     */
    Map<String, TrackingReport> getTrackingMap() {

        return mTrackingMap;
    }

    /**
     * Gets the TrackingReport for an ordinal tracking event. The tracking report is removed from the internal cache if {@code once} is set,
     * indicating that the event has been consumed.
     * 
     * @param ordinal The ordinal index of the event e.g. 'midpoint' or '50'
     * @param once Indicates that the report once retrieved never to return again
     * @return The found TrackingReport or null if no match
     */
    TrackingReport getTrackingReport(String ordinal, boolean once) {

        TrackingReport report = mTrackingMap.get(ordinal);
        if ((report != null) && once) {
            // The removal means the event cannot be reported again from this break.
            mTrackingMap.remove(ordinal);
        }

        return report;
    }

    /**
     * Finishes the parsing process: post-parses each advert, records parsing errors for invalid
     * adverts and removes them from the break.
     * 
     * @param broker - AnalyticBroker
     */
    void postParse(AnalyticBroker broker) {

        ArrayList<Advert> invalidAdverts = new ArrayList<>();
        // Kept so onTrackingEvent can fire reports for breaks built without a broker.
        mBroker = broker;

        long start = mStartMillis;
        for (Advert advert : mAdverts) {
            advert.postParse(broker);
            if (!advert.isValid()) {
                HashMap<String, String> inputData = new HashMap<>();
                inputData.put("id", advert.getIdentifier());
                inputData.put("breakId", mIdentifier);

                advert.createParsingErrors(inputData);
                invalidAdverts.add(advert);
            }

            // Lay out advert start times in sequence
            advert.setStart(start);
            // Starts are laid out before invalid adverts are removed, so a removed advert's
            // duration still shifts every advert after it.
            start += advert.getDuration();
        }

        // Removal is done in a second pass because removing inside the loop above would throw
        // ConcurrentModificationException.
        for (Advert advert : invalidAdverts) {
            mAdverts.remove(advert);
            YoLog.e(Constant.getLogTag(), "removing invalid advert " + advert.getMediaIdentifier() + " from adbreak");
        }
    }

    /**
     * Sets the adverts that belong to this Ad Break. 
     */
    void setAdverts(List<Advert> adverts) {

        // Appends to any existing adverts, then re-lays all of them from mStartMillis. Example:
        // start 60000 and durations 15000 and 30000 give starts 60000 and 75000.
        mAdverts.addAll(adverts);

        // Make sure start time of adverts are in sequence
        long start = mStartMillis;

        for (Advert advert : mAdverts) {
            advert.setStart(start);
            start += advert.getDuration();
        }
    }

    void stageAdverts(List<Advert> adverts) {

        // Unlike setAdverts, start times are left as given. Only a SINGLEAVAIL break becomes
        // RESOLVED.
        mAdverts.addAll(adverts);

        if(Category.SINGLEAVAIL.equals(mCategory)) {

            mStatus = AdBreakStatus.RESOLVED;
        }
    }

    /**
     * Marks inactive the leading adverts which end prior to the timestamp, stopping at the first
     * advert that does not.
     * 
     * @param timestamp The timestamp used to determine if an advert is prior to the break
     * @return Returns true if all adverts end prior to the timestamp
     */
    boolean setAdvertsInactivePriorTo(long timestamp) {
        for (Advert advert : mAdverts) {
            // Strict comparison, so an advert ending exactly at timestamp is not prior. An empty
            // break returns true.
            if (advert.getEnd() < timestamp) {
                advert.setInactive(); // stops tracking for timeline events
            } else  {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates and converts a string value of a BreakType.
     *
     * @param linearAdBreak The break type string
     * @return the valid break type for the given string
     */
    static BreakType getBreakTypeFromString(String linearAdBreak) {

        // A null or unrecognised string yields LINEAR.
        if ("nonlinear".equalsIgnoreCase(linearAdBreak)) {
            return BreakType.NONLINEAR;

        } else if ("display".equalsIgnoreCase(linearAdBreak)) {
            return BreakType.DISPLAY;
        }

        return BreakType.LINEAR;
    }

    /**
     * Package-private method which merges the content of another adbreak into this one.
     * 
     * @param adBreak Resolved AdBreak containing updated information
     */
    void merge(AdBreak adBreak) {
        // Copied into a new list so this break can truncate or remove adverts without touching the
        // other break. Start, identifier, extensions and status are not merged.
        mAdverts = new ArrayList<>(adBreak.getAdverts());
        mDuration = adBreak.getDuration();
        mPosition = adBreak.getPosition();

        if ((mTrackingMap != null) && !mTrackingMap.isEmpty()) {
            // When merging we only take trackingList change if current list is empty
        } else {
            mTrackingMap = adBreak.getTrackingMap();
        }
        // Clearing the tag makes isPlaceholder false, and isValid no longer returns early for this
        // break.
        mAdTagURI = null;
    }

    /**
     * Package-private method that returns the Velnodex Identifier. 
     */
    String getVelnodexId() {

        return mVelnodexId;
    }

    /**
     * Sets the AdBreak Status. 
     */
    void setStatus(AdBreakStatus status) {

        mStatus = status;
    }

    List<String> getPodIds() {

        return mPodIds;
    }

    /**
     * get original data used to populate break items
     */
    Map<String, String> getInputData() {

        return mInputData;
    }

    void setCategory(Category category) {

        mCategory = category;
    }

    void setDuration(int duration) {

        mDuration = duration;
    }

    AnalyticBroker getBroker() { return mBroker; }

    void populateLinearPodItemData(Pod pod) {
        PodItem linearPodItem = null;
        if(pod != null && pod.getPodItem(BreakType.LINEAR) != null) {
            linearPodItem = pod.getPodItem(BreakType.LINEAR);
        }
        if(linearPodItem!= null) {
            // mIdentifier is set before addTrackingMap, which stamps it on every report.
            mIdentifier = linearPodItem.getBreakId();
            // Only an "unknown" position can change here: with a non-zero offset and a LINEAR item
            // type it becomes "midroll".
            mPosition = normalisePosition(mPosition, mStartMillis, linearPodItem.getBreakType());

            if(mExtensions == null) {
                mExtensions = linearPodItem.getExtensions();
            } else {
                // append all extensions to the existing break extensions if they exist
                for (XmlNode itemNode : linearPodItem.getExtensions().getChildren()) {
                    mExtensions.addChild(itemNode);
                }
            }

            addTrackingMap(linearPodItem);
        }
    }

    void addTrackingMap(PodItem linearPodItem) {
        if(mTrackingMap == null || mTrackingMap.isEmpty()){
            // Takes the item's map by reference. It must be non-null, because the loop below
            // iterates it.
            mTrackingMap = linearPodItem.getTrackingEvents();
        } else {
            if(linearPodItem.getTrackingEvents() != null){
                for (Map.Entry<String, TrackingReport> entry : linearPodItem.getTrackingEvents().entrySet()) {
                    TrackingReport linearTrackingReport = entry.getValue();

                    TrackingReport existingTrackingReport = mTrackingMap.get(entry.getKey());
                    if(existingTrackingReport != null) {
                        // add all urls to the existing report
                        existingTrackingReport.addTrackingUrls(linearTrackingReport.getTrackingUrls());
                    } else {
                        mTrackingMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        for(TrackingReport trackingReport : mTrackingMap.values()){
            trackingReport.setAdbreakIdentifier(mIdentifier);
        }
    }

    static String normalisePosition(String currentPosition, long offset, BreakType breakType) {

        // Matching ignores case and the result is lower-cased. Null falls through to the offset
        // rules.
        if ("preroll".equalsIgnoreCase(currentPosition) ||
                "midroll".equalsIgnoreCase(currentPosition) ||
                "postroll".equalsIgnoreCase(currentPosition)) {
            return currentPosition.toLowerCase();
        }
        // Offset 0 is always preroll, whatever the type. "postroll" is never derived, only passed
        // through.
        if (offset == 0) {
            return "preroll";
        }
        else {
            if (breakType == BreakType.LINEAR) {
                return "midroll";
            }
            else {
                return "unknown";
            }
        }
    }

    /**
     * Creates error messages depending on the errors that have occurred.
     * 
     * @param inputData Used to lookup the elements value for the error message
     * @param broker The AnalyticBroker instance
     */
    void createParsingErrors(Map<String, String> inputData, AnalyticBroker broker) {

        // Either value may be null, for example for non-linear breaks, whose input data is empty.
        // The message then reads "null".
        String timeOffset = inputData.get("timeOffset");
        String duration = inputData.get("duration");

        // -1 is treated as an unparsed value. Non-linear breaks are not checked for duration.
        if ((Category.NONLINEAR != mCategory) && (mDuration == -1)) {
            broker.getParsingErrorsList().add(new ParsingErrors.Error(mIdentifier, "Invalid duration", "Invalid duration: " + duration));
        }

        if (mStartMillis == -1L) {
            broker.getParsingErrorsList().add(new ParsingErrors.Error(mIdentifier, "Invalid start time", "Invalid start time: " + timeOffset));
        }

        if (((Category.SINGLEAVAIL == mCategory) || (Category.MULTIAVAIL == mCategory)) && TextUtils.isEmpty(mVelnodexId)) {
            broker.getParsingErrorsList().add(new ParsingErrors.Error(mIdentifier, "Undefined Velnodex Id", "Undefined Velnodex Id"));
        }

        if (mAdverts.isEmpty() && ((Category.NONLINEAR == mCategory) || (Category.SINGLEAVAIL == mCategory)) && mTrackingMap.isEmpty()) {
            broker.getParsingErrorsList().add(new ParsingErrors.Error(mIdentifier, "No adverts or tracking", "Empty ad break at offset: " + timeOffset));
        }
    }

    @Override
    public boolean isValid() {

        if (mStartMillis == -1L) {
            YoLog.e(Constant.getLogTag(), "AdBreak is invalid - start position is unknown");
            return false;
        }

        // Only linear breaks require a velnodex id.
        if (!isNonLinear() && TextUtils.isEmpty(mVelnodexId)) {
            YoLog.e(Constant.getLogTag(), "AdBreak is invalid - velnodex Id is unknown");
            return false;
        }

        // AdBreaks with an AdTagURI are always valid
        if (!TextUtils.isEmpty(mAdTagURI)) {
            return true;
        }

        // A linear break of zero duration is still valid if it has break-level tracking.
        if (BreakType.LINEAR.equals(mBreakType) && (mDuration == 0) && mTrackingMap.isEmpty()) {
            YoLog.e(Constant.getLogTag(), "Linear AdBreak is invalid - duration is zero");
            return false;
        }
        else {
            if (mAdverts.isEmpty() && mTrackingMap.isEmpty()) {
                // AdBreak containing no adverts and no tracking events is only valid for scheduled adbreaks
                if (mStatus == AdBreakStatus.RESOLVED) {
                    YoLog.e(Constant.getLogTag(), "AdBreak is invalid - advert count:" + mAdverts.size() +
                        " report count:" + mTrackingMap.size());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sets the start of the Ad Break
     *
     * @param start of break
     */
    void setStart(long start) {
        mStartMillis = start;
    }

    long getEndTime() {
        return mStartMillis + mDuration;
    }

    public static void alignAdBreakWithPreviousBreak(AdBreak toAlign, AdBreak previous) {

        if (toAlign != null && previous != null) {
            // Check that the previous break and current break are overlapping
            if (previous.getEndTime() > toAlign.getStart() ||
                    toAlign.getStart() - previous.getEndTime() < 250 /* millis */) {
                // Snap current break to be at end of previous break
                toAlign.setStart(previous.getEndTime());
            }
        }
    }

    @Override
    public void onNonLinearTrackingEvent(String event) {
        onTrackingEvent(event, BreakType.NONLINEAR);
    }

    @Override
    public void onDisplayTrackingEvent(String event) {
        onTrackingEvent(event, BreakType.DISPLAY);
    }

    void onTrackingEvent(String event, BreakType breakType) {
        if (mBroker != null) {
            if (breakType.equals(mBreakType)) {
                // once is false, so the same event can fire its report repeatedly.
                TrackingReport trackingReport = getTrackingReport(event, false);
                if (trackingReport != null) {
                    mBroker.fireTrackingReport(trackingReport);
                }
            } else {
                // An event for the other non-linear type is dropped, for example a display event
                // on a NONLINEAR break.
                YoLog.w(Constant.getLogTag(), "Warning : AdBreak type does not match - can't fire event: " + event);
            }
        } else {
            YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't fire NonLinearTrackingEvent");
        }
    }
}
